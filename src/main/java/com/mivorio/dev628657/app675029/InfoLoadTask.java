/*
 * Fetches the page at one uri in the background and reports its text to the listener on the main
 * thread, or the IOException that stopped it; readPage can also be called directly from any
 * background thread.
 */
package com.mivorio.dev628657.app675029;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the text of a track's page (its uri) and hands it to the listener, or the error.
 */
final class InfoLoadTask extends AsyncTask<String, Void, String> implements TrackInfoTask {
	interface InfoLoadListener {
		void onLoaded(String html);

		void onError(Exception e, String error);
	}

	private final InfoLoadListener listener;
	private Exception error;

	InfoLoadTask(InfoLoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... uris) {
		try {
			return readPage(new URL(uris[0]));
		} catch (IOException e) {
			// Kept for onPostExecute, which reads it when the result is null.
			error = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(String html) {
		if (html != null) {
			listener.onLoaded(html);
		}
		else {
			listener.onError(error, error.getMessage());
		}
	}

	/**
	 * The body of an HTTP GET as UTF-8 text; any status but 200 is an error.
	 */
	static String readPage(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		try {
			// Allows 30 seconds to connect and 60 seconds between reads.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(60000);
			// A Shoutcast server answers its pages to browsers only, and streams to anyone else.
			conn.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Any other status, e.g. 404 or 500, throws with the url and the code.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(url + ": HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			// Decoded as UTF-8 whatever charset the response declares.
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
