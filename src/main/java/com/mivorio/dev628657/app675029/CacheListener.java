/*
 * Receives the key and the new status whenever a CacheStore entry's status changes.
 */
package com.mivorio.dev628657.app675029;

/**
 * Told of each status change in a CacheStore.
 */
public interface CacheListener {
	void onStatusChanged(String key, CacheItem.CacheStatus status);
}
