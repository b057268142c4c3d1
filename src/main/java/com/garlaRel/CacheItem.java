/*
 * A mutable record with public fields. AudioCacheMap guards changes to it with the map's lock, and
 * the map's text file stores these four fields in this order.
 */
package com.garlaRel;

/**
 * One entry of an AudioCacheMap: the state of one URL's audio file.
 */
public class CacheItem {

	public enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public Status status = Status.READY;
	/**
	 * Set by the bound setProgress2 and setProgressAndStatus calls.
	 */
	public int progress;
	/**
	 * True once the file is in the cache directory.
	 */
	public boolean cached;
	/**
	 * Extension of the cached file, with its dot, or "".
	 */
	public String extension = "";

	public static CacheItem empty() {
		return new CacheItem();
	}
}
