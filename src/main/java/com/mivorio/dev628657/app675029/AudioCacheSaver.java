/*
 * Saves caches on the IntentService worker thread, one request at a time, and replies to each with
 * a broadcast in the default category that carries the file name. A CANCEL request sets a flag
 * after which every save this instance still handles writes nothing and replies CANCELLED.
 */
package com.mivorio.dev628657.app675029;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is handed to the named private file, then broadcasts SAVED, or
 * CANCELLED or ERROR, with the file name.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Volatile because the main thread writes it and the worker thread reads it.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is handled here on the main thread, so that it reaches the saves already
		// queued; the service stops once the current one has reported.
		if (intent != null && "com.mivorio.dev628657.app675029.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			stopSelf();
			return START_NOT_STICKY;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FILENAME");
		// The reply starts as CANCELLED and is replaced only when a write is attempted.
		String action = "com.mivorio.dev628657.app675029.AudioCacheSaver.broadcast.CANCELLED";
		if (!cancelled) {
			AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev628657.app675029.extra.AUDIO_CACHE");
			action = "com.mivorio.dev628657.app675029.AudioCacheSaver.broadcast.SAVED";
			try {
				// MODE_PRIVATE replaces any earlier contents of the file.
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
				try {
					cache.write(out);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// The file may already be emptied or partly written when this is reported.
				action = "com.mivorio.dev628657.app675029.AudioCacheSaver.broadcast.ERROR";
			}
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev628657.app675029.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
