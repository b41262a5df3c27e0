/*
 * Answers network and storage questions from a statically held application context, set by init;
 * until init runs, both network checks return false.
 */
package com.mivorio.dev628657.app675029;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The device's network and storage state. AudioCacheService hands over the application context
 * when it starts; before that no network is known.
 */
final class NetworkUtils {
	private static Context appContext;

	static void init(Context context) {
		// The application context is kept, not the caller's, so the static field does not hold on
		// to a screen.
		appContext = context.getApplicationContext();
	}

	private static NetworkInfo activeNetwork() {
		ConnectivityManager cm = appContext != null
				? (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
		return cm != null ? cm.getActiveNetworkInfo() : null;
	}

	/**
	 * True while a network is connected or connecting.
	 */
	static boolean isConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnectedOrConnecting();
	}

	/**
	 * True only when a network is fully connected.
	 */
	static boolean isOnline() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	static boolean isExternalStorageAvailable() {
		// Mounted means the external storage is present with read and write access.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
