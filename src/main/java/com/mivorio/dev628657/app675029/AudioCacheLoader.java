package com.mivorio.dev628657.app675029;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: filled by the cache work (issue 4).
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
