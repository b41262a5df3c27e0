package com.mivorio.dev628657.app675029;

import android.content.Context;

// SKELETON: filled by the store-link work (issue 7).
final class StoreUtils {
	static boolean isAmazonStore() { return false; }
	static boolean isSamsungStore() { return false; }
	static String extractAmazonId(String sublink) { return ""; }
	static String resolveStoreId(Context context, String sublink) { return null; }
	static void openLink(Context context, String appLink, String webLink) { }
}
