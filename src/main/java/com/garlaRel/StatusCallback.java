/*
 * AudioCacheMap.setStatus calls it on the setter's thread, outside the map's lock.
 */
package com.garlaRel;

/**
 * Hears each status change of a cache entry, keyed by the entry's URL.
 */
public interface StatusCallback {
	void onStatusChanged(String file, CacheItem.Status status);
}
