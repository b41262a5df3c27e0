/*
 * Loads a saved cache on the IntentService worker thread, one request at a time, and answers each
 * request with a broadcast in the default category that carries the file name. A CANCEL request
 * sets a flag that turns the answer of every load this instance still handles into CANCELLED.
 */
package com.mivorio.dev628657.app675029;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap back from the named private file and broadcasts it with LOADED, or
 * broadcasts CANCELLED or ERROR, with the file name.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Volatile because the main thread writes it and the worker thread reads it.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is handled here on the main thread, so that it reaches the loads already
		// queued; the service stops once the current one has reported.
		if (intent != null && "com.mivorio.dev628657.app675029.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			stopSelf();
			return START_NOT_STICKY;
		}
		// Any other request is queued for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev628657.app675029.extra.FILENAME");
		AudioCacheMap cache = null;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
			try {
				cache = AudioCacheMap.read(in);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// No cache saved yet (the first run): an empty cache.
			cache = new AudioCacheMap();
		} catch (IOException e) {
			// Other read failures leave the cache null, which is reported as ERROR.
			e.printStackTrace();
		}
		Intent broadcast = new Intent();
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev628657.app675029.extra.FILENAME", filename);
		// The flag is checked after reading, so a load that completes after a cancel still reports
		// CANCELLED and sends no map.
		if (cancelled) {
			broadcast.setAction("com.mivorio.dev628657.app675029.AudioCacheLoader.broadcast.CANCELLED");
		} else if (cache != null) {
			broadcast.setAction("com.mivorio.dev628657.app675029.AudioCacheLoader.broadcast.LOADED");
			// The map travels in the broadcast as a Parcelable.
			broadcast.putExtra("com.mivorio.dev628657.app675029.extra.AUDIO_CACHE", cache);
		} else {
			broadcast.setAction("com.mivorio.dev628657.app675029.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(broadcast);
	}
}
