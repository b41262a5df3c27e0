/*
 * Called once a tag lookup ends; TrackInfoDialogListener also handles a null result.
 */
package com.mivorio.dev628657.app675029;

interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
