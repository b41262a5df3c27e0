package com.mivorio.dev628657.app675029;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

// SKELETON: filled by the track-info work (issue 6).
final class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, String> implements TrackInfoTask {
	private final InfoLoadTask.InfoLoadListener listener;

	AssetInfoTask(InfoLoadTask.InfoLoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(AssetFileDescriptor... descriptors) {
		return null;
	}
}
