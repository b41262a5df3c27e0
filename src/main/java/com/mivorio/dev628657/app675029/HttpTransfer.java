/*
 * Carries a download from request to file: a connection is configured with redirects, timeouts and
 * optional Accept and User-Agent headers, its media type can be screened against a list, and the
 * body is then copied to a file while a listener counts bytes and may cancel. The connection is
 * disconnected once the copy ends, whether it succeeded or threw.
 */
package com.mivorio.dev628657.app675029;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * The HTTP side of a download: opens the connection, checks the response's content type and
 * streams the body to a file.
 */
final class HttpTransfer {
	interface ProgressListener {
		void addBytes(long delta);

		/**
		 * @return true when the transfer is cancelled and must stop.
		 */
		boolean onProgress(long progressBytes);
	}

	static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
		// Redirects are followed only within the same protocol; any other shows up as a non-2xx
		// status in saveToFile.
		conn.setInstanceFollowRedirects(true);
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		if (acceptHeader != null) {
			conn.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null) {
			conn.setRequestProperty("User-Agent", userAgent);
		}
		return conn;
	}

	/**
	 * True when the response's media type, without parameters such as charset, is one of the
	 * given types.
	 */
	static boolean isUnacceptableContentType(HttpURLConnection conn, Collection<String> unacceptableMimeTypes) {
		String contentType = conn.getContentType();
		if (contentType == null) {
			return false;
		}
		// For "audio/mpeg; charset=UTF-8" the type compared is "audio/mpeg", ignoring case; a
		// missing Content-Type counts as acceptable.
		String mediaType = contentType.split(";", 2)[0].trim();
		for (String type : unacceptableMimeTypes) {
			if (mediaType.equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Streams the body to the file. A cancel reported by the listener stops the transfer and
	 * deletes the partial file.
	 */
	static void saveToFile(HttpURLConnection conn, File toFile, ProgressListener listener) throws IOException {
		try {
			int status = conn.getResponseCode();
			// Anything but a success, e.g. a redirect to another protocol, is not the file.
			if (status / 100 != 2) {
				throw new IOException("HTTP " + status + " " + conn.getResponseMessage());
			}
			long length = conn.getContentLength();
			// getContentLength is -1 when the size is unknown, so only a known length is added to
			// the listener's total.
			if (length > 0) {
				listener.addBytes(length);
			}
			boolean cancelled = false;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(toFile);
			try {
				byte[] buffer = new byte[8192];
				long total = 0;
				int count;
				// Cancel is checked after each written chunk, so the chunk that triggered it is
				// already on disk before the file is deleted.
				while (!cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					total += count;
					cancelled = listener.onProgress(total);
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelled) {
				toFile.delete();
			}
		} finally {
			conn.disconnect();
		}
	}
}
