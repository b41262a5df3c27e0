// A plain stand-in for the ad network: it never has an ad. Only the members the app calls.
package com.standin.ads;

import android.app.Activity;

/**
 * A full-screen ad. The stand-in has no ad, so every load fails at once and nothing is ever loaded.
 */
public class InterstitialAd {
	public void load(AdListener listener) {
		listener.onAdFailedToLoad();
	}

	public boolean isLoaded() {
		return false;
	}

	public void show(Activity activity) {
		throw new IllegalStateException("The stand-in ad network has no ad to show");
	}
}
