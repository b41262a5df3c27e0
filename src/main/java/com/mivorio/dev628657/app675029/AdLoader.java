package com.mivorio.dev628657.app675029;

import android.app.Activity;
import android.widget.LinearLayout;

// SKELETON: filled by the ads work (issue 7).
final class AdLoader {
	static void loadContentAd(Activity activity, LinearLayout layout) { }
	static void loadNext() { }
	static void reset() { }
	static void onActivityStopped(Activity activity) { }
	static void runAfterInterstitial(Activity activity, AdLoader_Listener listener) {
		listener.run();
	}
}
