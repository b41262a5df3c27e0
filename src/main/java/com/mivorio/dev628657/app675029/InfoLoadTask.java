package com.mivorio.dev628657.app675029;

import android.os.AsyncTask;

// SKELETON: filled by the track-info work (issue 6).
final class InfoLoadTask extends AsyncTask<String, Void, String> implements TrackInfoTask {
	interface InfoLoadListener {
		void onLoaded(String html);

		void onError(Exception e, String error);
	}

	private final InfoLoadListener listener;

	InfoLoadTask(InfoLoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... uris) {
		return null;
	}
}
