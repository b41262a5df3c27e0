/*
 * Static helpers that guess the install source from Build.MANUFACTURER. They turn a store sublink
 * of the form details?id=... into the id or the link another store takes, and openLink launches
 * such a link with a web fallback.
 */
package com.mivorio.dev628657.app675029;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * The store the app is in, told by the device's maker, and the opening of its links.
 */
final class StoreUtils {
	static boolean isAmazonStore() {
		// Case is ignored, so any casing of the maker name matches.
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	static boolean isSamsungStore() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * The Amazon Appstore's tail, "android?p=" and the app id, of a "details?id=..." sublink; ""
	 * for any other sublink.
	 */
	static String extractAmazonId(String sublink) {
		String id = extractAppId(sublink);
		return id.length() > 0 ? "android?p=" + id : "";
	}

	/**
	 * The app id of a "details?id=..." sublink; "" for any other sublink.
	 */
	static String extractAppId(String sublink) {
		String prefix = "details?id=";
		if (!sublink.startsWith(prefix)) {
			return "";
		}
		String id = sublink.substring(prefix.length());
		int end = id.indexOf('&');
		// Query parameters after the id are cut off: details?id=com.a.b&hl=en gives com.a.b, and
		// details?id= alone gives an empty id.
		return end < 0 ? id : id.substring(0, end);
	}

	/**
	 * The Samsung store link of the sublink's app id, or null when it names no app.
	 */
	static String resolveStoreId(Context context, String sublink) {
		String id = extractAppId(sublink);
		return id.length() > 0 ? "samsungapps://ProductDetail/" + id : null;
	}

	/**
	 * Views the app link, or the web link when no app handles the app link.
	 */
	static void openLink(Context context, String appLink, String webLink) {
		try {
			context.startActivity(viewIntent(appLink));
		} catch (ActivityNotFoundException e) {
			// If no activity takes the web link either, that second ActivityNotFoundException
			// reaches the caller.
			context.startActivity(viewIntent(webLink));
		}
	}

	private static Intent viewIntent(String link) {
		// The caller may be any context, not only a screen.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}
