/*
 * Fetches a stream server's status page off the main thread, parses it with ShoutcastInfo and
 * reports the result on the main thread. While doInBackground runs, it records the kind of failure
 * in errorCode and error. onPostExecute reads them only when the result is null, so every null
 * path must set both. Each instance serves one stream, since an AsyncTask runs only once.
 */
package com.mivorio.dev628657.app675029;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page, 7.html at the stream's scheme, host and port.
 * The screen's listener gets the info or the error naming the bad page; the bad-page listener
 * also gets the stream's uri with an error code.
 */
final class RemoteInfoTask extends AsyncTask<String, Void, ShoutcastInfo> implements TrackInfoTask {
	interface RemoteInfoListener {
		void onLoaded(ShoutcastInfo info);

		void onError(String path, Exception e, String message);
	}

	interface Listener {
		void onInfo(ShoutcastInfo info);

		void onInfoError(String lastBadHtml, int code);
	}

	/** The page could not be read. */
	static final int ERROR_UNREADABLE = -1;
	/** The stream's uri is no address to ask. */
	static final int ERROR_BAD_ADDRESS = -2;
	/** The page does not hold the status fields. */
	static final int ERROR_MALFORMED = -3;

	private final RemoteInfoListener listener;
	private final Listener badPageListener;
	private String uri;
	private String path;
	private Exception error;
	private int errorCode;

	RemoteInfoTask(RemoteInfoListener listener, Listener badPageListener) {
		this.listener = listener;
		this.badPageListener = badPageListener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... uris) {
		uri = uris[0];
		// path starts as the uri itself, so a uri that fails to parse is the name that onError
		// reports.
		path = uri;
		try {
			URL stream = new URL(uri);
			// When the uri names no port, getPort gives -1, which keeps the scheme's default port.
			// A bad page address from this constructor also ends in ERROR_BAD_ADDRESS.
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			path = page.toString();
			try {
				ShoutcastInfo info = ShoutcastInfo.parse(InfoLoadTask.readPage(page));
				if (info == null) {
					errorCode = ERROR_MALFORMED;
					error = new IOException("Malformed status page " + path);
				}
				return info;
			} catch (IOException e) {
				errorCode = ERROR_UNREADABLE;
				error = e;
			}
		} catch (MalformedURLException e) {
			errorCode = ERROR_BAD_ADDRESS;
			error = e;
		}
		return null;
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (info != null) {
			listener.onLoaded(info);
		}
		else {
			badPageListener.onInfoError(uri, errorCode);
			listener.onError(path, error, error.getMessage());
		}
	}
}
