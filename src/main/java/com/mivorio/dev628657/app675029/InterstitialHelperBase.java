/*
 * Base for interstitial ad helpers. Subclasses show ads and report their state through the
 * abstract methods. The base runs the caller's pending action when the ad is skipped, fails or is
 * dismissed, then asks AdLoader for the next ad. Static fields shared by all helpers track audio
 * playback. One static receiver, added through registerReceiver, stores the current item from a
 * Paused state broadcast while awaitingCurrentItem is set.
 */
package com.mivorio.dev628657.app675029;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

	static AudioItem  currentItem;
	static boolean playing;
	static boolean awaitingCurrentItem;
	static Context appContext;
	private static AudioServiceReceiver audioServiceReceiver;
	boolean enabled = true;
	private Runnable pendingAction;

	/**
	 * Clearing after running means the action runs at most once, however many of the callers below
	 * reach it.
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	static void registerReceiver(Context context) {
		// A second registration is a no-op while the receiver exists.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628657.app675029.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			context.registerReceiver(audioServiceReceiver, filter);
		}
	}

	static void unregisterReceiver(Context context) {
		if (audioServiceReceiver != null) {
			try {
				context.unregisterReceiver(audioServiceReceiver);
			} catch (IllegalArgumentException e) {
				new StringBuilder().append("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
				e.printStackTrace();
			}
			// Cleared even when unregistering threw, so a later registerReceiver starts afresh.
			audioServiceReceiver = null;
		}
	}

	protected abstract boolean showAd(Activity activity);

	protected void onActivityChanged(Activity activity) { }

	protected final void onAdDismissed() {
		// The pending action runs only when dismissal arrives in the SHOWING or CLOSED state; the
		// next ad is requested either way.
		if (getAdState() == AdState.SHOWING || getAdState() == AdState.CLOSED) {
			runPendingAction();
		}
		AdLoader.loadNext();
	}

	protected final void onAdFailed() {
		if (getAdState() == AdState.CLOSED) {
			runPendingAction();
		}
		AdLoader.loadNext();
	}

	public final boolean showInterstitial(Activity activity, Runnable runnable) {
		// Stored first so the IDLE branch, a failed show or a later dismissal callback can all run
		// it.
		pendingAction = runnable;
		if (getAdState() == AdState.IDLE) {
			runPendingAction();
			AdLoader.loadNext();
		}
		boolean shown = showAd(activity);
		// A show that failed, or a state still LOADED after showAd, runs the action right away
		// instead of waiting for a callback.
		if (!shown || getAdState() == AdState.LOADED) {
			runPendingAction();
			AdLoader.loadNext();
		}
		return shown;
	}

	protected abstract boolean hasAd();

	protected abstract boolean prepareAd(Activity activity);

	protected abstract int getAdState();

	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action != null && "com.mivorio.dev628657.app675029.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.STATE");
					// valueOf throws if the state extra is missing or names no PlaybackState
					// constant.
					AudioService.PlaybackState pstate = AudioService.PlaybackState.valueOf(stateName);
					switch (pstate) {
						case Paused:
							// Only the first Paused broadcast after the flag is set stores the
							// item; clearing the flag makes later ones ignored.
							if (InterstitialHelperBase.awaitingCurrentItem) {
								InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.mivorio.dev628657.app675029.extra.CURRENT_ITEM");
								InterstitialHelperBase.awaitingCurrentItem = false;
							}
							break;
						default:
							break;
					}
				}
			}
		}
	}

}
