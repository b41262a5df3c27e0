// A plain stand-in for the ad network: it never has an ad. Only the members the app calls.
package com.standin.ads;

import android.content.Context;
import android.view.View;

/**
 * The view of a content ad. The stand-in has no ad, so every request fails at once.
 */
public class ContentAdView extends View {
	public ContentAdView(Context context) {
		super(context);
	}

	public void loadAd(AdListener listener) {
		listener.onAdFailedToLoad();
	}
}
