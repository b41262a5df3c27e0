/*
 * Keeps one interstitial helper for the whole app in static state, created by the first screen
 * that loads a content ad or asks for an interstitial. loadContentAd and runAfterInterstitial
 * record the current screen and prepare the next interstitial on it. onActivityStopped forgets a
 * screen that stops, and reset unregisters the receiver and drops the helper.
 */
package com.mivorio.dev628657.app675029;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.standin.ads.AdListener;
import com.standin.ads.ContentAdView;

/**
 * The screens' ads from the ad network: the content ad in its slot, and the interstitial shown
 * before an action, which runs after the ad closes or at once when there is no ad.
 */
final class AdLoader {
	private static InterstitialHelper interstitialHelper;
	// The screen the next interstitial is prepared on; set together with the helper.
	private static Activity activity;

	static void loadContentAd(Activity activity, final LinearLayout layout) {
		final ContentAdView adView = new ContentAdView(activity);
		adView.loadAd(new AdListener() {
			@Override
			public void onAdLoaded() {
				// The view joins the slot only after it has an ad, so a slot without one never
				// holds a blank view.
				layout.addView(adView);
			}

			@Override
			public void onAdFailedToLoad() {
				// The slot stays empty and takes no room.
				layout.setVisibility(View.GONE);
			}

			@Override
			public void onAdClosed() {
				layout.removeView(adView);
			}
		});
		use(activity);
		loadNext();
	}

	static void loadNext() {
		// The screen is non-null only after use, which also creates the helper, so the helper
		// exists here; nothing is prepared once that screen has stopped or reset has run.
		if (activity != null) {
			interstitialHelper.prepareAd(activity);
		}
	}

	/**
	 * Drops the helper, so the next screen gets a new one that loads again.
	 */
	static void reset() {
		if (interstitialHelper != null) {
			InterstitialHelperBase.unregisterReceiver(InterstitialHelperBase.appContext);
			interstitialHelper = null;
			activity = null;
		}
	}

	static void onActivityStopped(Activity activity) {
		if (interstitialHelper != null) {
			interstitialHelper.onActivityChanged(activity);
		}
		// Another screen stopping leaves the recorded one in place.
		if (AdLoader.activity == activity) {
			AdLoader.activity = null;
		}
	}

	static void runAfterInterstitial(Activity activity, AdLoader_Listener listener) {
		use(activity);
		interstitialHelper.showInterstitial(activity, listener);
	}

	private static void use(Activity activity) {
		AdLoader.activity = activity;
		if (interstitialHelper == null) {
			// The receiver goes on the application context, the same one that reset later
			// unregisters from.
			InterstitialHelperBase.appContext = activity.getApplicationContext();
			InterstitialHelperBase.registerReceiver(InterstitialHelperBase.appContext);
			interstitialHelper = new InterstitialHelper();
		}
	}
}
