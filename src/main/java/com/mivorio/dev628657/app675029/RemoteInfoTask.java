package com.mivorio.dev628657.app675029;

import android.os.AsyncTask;

// SKELETON: filled by the track-info work (issue 6).
final class RemoteInfoTask extends AsyncTask<String, Void, ShoutcastInfo> implements TrackInfoTask {
	interface RemoteInfoListener {
		void onLoaded(ShoutcastInfo info);

		void onError(String path, Exception e, String message);
	}

	interface Listener {
		void onInfo(ShoutcastInfo info);

		void onInfoError(String lastBadHtml, int code);
	}

	private final RemoteInfoListener listener;

	RemoteInfoTask(RemoteInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... uris) {
		return null;
	}
}
