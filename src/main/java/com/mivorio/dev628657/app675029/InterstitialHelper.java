/*
 * Keeps one interstitial at a time: prepareAd starts a load unless one is running, has failed, is
 * loaded or is showing; the ad callbacks and showAd move adState from IDLE through LOADED, SHOWING
 * and CLOSED; and a change of screen drops a loaded ad that belongs to that screen.
 */
package com.mivorio.dev628657.app675029;

import android.app.Activity;

import com.standin.ads.AdListener;
import com.standin.ads.InterstitialAd;

/**
 * The interstitial helper that AdLoader creates: it loads the ad network's interstitial on a screen
 * and shows it when one is loaded. A failed load is not tried again until AdLoader.reset() drops
 * the helper.
 */
final class InterstitialHelper extends InterstitialHelperBase implements AdListener {
	private InterstitialAd interstitialAd;
	private Activity preparedOn;
	private int adState = AdState.IDLE;
	private boolean loading;
	private boolean loadFailed;

	@Override
	protected boolean prepareAd(Activity activity) {
		// A failed load leaves loadFailed set, and nothing in this class clears it, so this helper
		// makes no further requests.
		if (loading || loadFailed || hasAd() || adState == AdState.SHOWING) {
			return false;
		}
		loading = true;
		preparedOn = activity;
		interstitialAd = new InterstitialAd();
		interstitialAd.load(this);
		return true;
	}

	@Override
	protected boolean hasAd() {
		return interstitialAd != null && interstitialAd.isLoaded();
	}

	@Override
	protected boolean showAd(Activity activity) {
		if (!enabled || !hasAd()) {
			return false;
		}
		// SHOWING blocks both a new prepare and the drop in onActivityChanged until onAdClosed.
		adState = AdState.SHOWING;
		// While the ad shows, the receiver keeps the item of a Paused broadcast.
		awaitingCurrentItem = true;
		interstitialAd.show(activity);
		return true;
	}

	@Override
	protected void onActivityChanged(Activity activity) {
		// A loaded ad belongs to the screen it was prepared on: when that screen stops, the ad is
		// dropped and the next loadNext prepares another.
		if (activity == preparedOn && !loading && adState != AdState.SHOWING) {
			interstitialAd = null;
			preparedOn = null;
			adState = AdState.IDLE;
		}
	}

	@Override
	protected int getAdState() {
		return adState;
	}

	@Override
	public void onAdLoaded() {
		loading = false;
		adState = AdState.LOADED;
	}

	@Override
	public void onAdFailedToLoad() {
		loading = false;
		loadFailed = true;
		onAdFailed();
	}

	@Override
	public void onAdClosed() {
		// CLOSED lets onActivityChanged drop the ad again.
		adState = AdState.CLOSED;
		onAdDismissed();
	}
}
