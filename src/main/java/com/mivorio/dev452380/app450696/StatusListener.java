/*
 * Single-method callback taking a track URI and its new cache state.
 */
package com.mivorio.dev452380.app450696;

/** Told each time a track's cache state changes. */
public interface StatusListener {
	void onStatusChanged(String uri, CacheItem.CacheState status);
}
