package com.mivorio.dev628657.app675029;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;

// SKELETON: filled by the cache work (issue 4).
final class HttpTransfer {
	interface ProgressListener {
		void addBytes(long delta);

		boolean onProgress(long progressBytes);
	}

	static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		return null;
	}

	static boolean isUnacceptableContentType(HttpURLConnection conn, Collection<String> unacceptableMimeTypes) {
		return false;
	}

	static void saveToFile(HttpURLConnection conn, File toFile, ProgressListener listener) throws IOException {
	}
}
