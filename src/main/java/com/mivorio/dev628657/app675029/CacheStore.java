/*
 * Defines the download cache that maps each track uri to a CacheItem, with lookups for the entry's
 * status, file, temporary path and saved position and a setter for each part; status changes are
 * reported to the CacheListener given to setCacheListener.
 */
package com.mivorio.dev628657.app675029;

/**
 * The download cache, keyed by each track's uri: its status, its file, whether it is downloaded,
 * and the saved play position (progress, in milliseconds).
 */
public interface CacheStore {
	CacheItem getItem(String key);

	boolean contains(String key);

	/**
	 * True when the file of the key has been downloaded.
	 */
	boolean isCached(String key);

	/**
	 * The saved play position, or -1 when none is saved.
	 */
	int getProgress(String key);

	CacheItem.CacheStatus getStatus(String key);

	String getFilePath(String key);

	String getCacheDirectory();

	String getDisplayName(String key);

	String getTempPath(String key);

	void setCacheListener(CacheListener listener);

	void setProgress(String key, int progress);

	/**
	 * Sets the position and the status together in one call.
	 */
	void setProgress(String key, int progress, CacheItem.CacheStatus cacheStatus);

	void setStatus(String key, CacheItem.CacheStatus cacheStatus);

	void setPath(String key, String path);

	void setDownloaded(String key, boolean downloaded);
}
