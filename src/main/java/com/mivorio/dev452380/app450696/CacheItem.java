/*
 * Holds one track's cache record as public, mutable fields.
 */
package com.mivorio.dev452380.app450696;

/** The cache's record of one track: its file in the cache directory, whether it is kept, and its state. */
public class CacheItem {
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * One shared instance for every unknown track; writing its fields would change what every
	 * caller of empty() sees.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	/** Set by setCached: the track's file is in the cache and is kept. */
	public boolean pinned;
	/** The file's name in the cache directory (an absolute path when it lies elsewhere). */
	public String fileName;
	public CacheState state = CacheState.NONE;
	public int progress;

	/** The item for a track the cache does not know. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
