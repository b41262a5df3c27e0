// A plain stand-in for the ad network: it never has an ad. Only the members the app calls.
package com.standin.ads;

/**
 * What the ad network tells about a request.
 */
public interface AdListener {
	void onAdLoaded();

	void onAdFailedToLoad();

	void onAdClosed();
}
