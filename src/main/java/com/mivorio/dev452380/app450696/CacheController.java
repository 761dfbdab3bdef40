/*
 * Declares the track cache's operations, each keyed by a track's uri except getCacheDirectory and
 * selectCache.
 */
package com.mivorio.dev452380.app450696;

/** What the track cache offers its clients. */
public interface CacheController {
	boolean download(String uri);

	String getCacheDirectory();

	String getFileName(String uri);

	boolean hasFile(String uri);

	boolean isCached(String uri);

	void setCached(String uri, boolean cached);

	void setProgress(String uri, int progress);

	CacheItem getCacheItem(String uri);

	String getPath(String uri);

	void selectCache(String filename);
}
