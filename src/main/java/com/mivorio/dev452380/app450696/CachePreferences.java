/*
 * Gives fixed answers for the cache settings: both switches always return true.
 */
package com.mivorio.dev452380.app450696;

/** The track cache's settings. The app has no settings screen, so they keep their defaults. */
public final class CachePreferences {
	private CachePreferences() {
	}

	/** Downloaded tracks are kept and played from the cache. */
	public static boolean isCachingEnabled() {
		return true;
	}

	/** Downloads left queued are started again. */
	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
