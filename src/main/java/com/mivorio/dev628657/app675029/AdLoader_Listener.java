/*
 * Starts the given intent from the given screen when run, as the action that follows an
 * interstitial.
 */
package com.mivorio.dev628657.app675029;

import android.app.Activity;
import android.content.Intent;

/**
 * The action run after an interstitial: the screen starts the intent.
 */
final class AdLoader_Listener implements Runnable {
	private final Activity activity;
	private final Intent intent;

	AdLoader_Listener(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
