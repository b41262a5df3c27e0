/*
 * Holds one cache entry's status, file path, downloaded flag and saved play position, and labels
 * each status from a string resource.
 */
package com.mivorio.dev628657.app675029;

import android.content.Context;

/**
 * One entry of the cache.
 */
public final class CacheItem {
	public enum CacheStatus {
		NONE(R.string.status_none),
		READY(R.string.status_ready),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		STREAMING(R.string.status_streaming),
		PLAYING(R.string.status_playing),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error);

		private final int labelId;

		CacheStatus(int labelId) {
			this.labelId = labelId;
		}

		public String getLabel(Context context) {
			// The label is looked up at call time, so it follows the context's current language.
			return context.getString(labelId);
		}
	}

	/**
	 * One shared instance for every absent key, with status NONE, progress -1 and downloaded
	 * false.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	boolean downloaded;
	CacheStatus status = CacheStatus.NONE;
	String path = "";
	int progress = -1;

	/**
	 * The entry of a key that the cache does not hold.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
