/*
 * An IntentService that runs in the foreground, applies one SET_DOWNLOADED change to a cache index
 * and writes the index with AudioCacheSaver.save. The intent's extras carry the index file name,
 * the track key and the path of the downloaded file. These extras are echoed in the result
 * broadcast, so receivers can tell which update finished.
 */
package com.mivorio.dev452380.app450696;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * SET_DOWNLOADED: records a download in a cache index that is not AudioCacheService's current
 * one (AUDIO_CACHE_FILENAME): KEY becomes cached and DOWNLOADED with its file at PATH. The index
 * held in memory is taken if there is one, else the file; then the file is written. It broadcasts
 * SAVED, CANCELLED or ERROR with all the extras it was given. It is started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super(AudioCacheUpdater.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.KEY");
		final String path = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.PATH");
		// Any other action, a read error other than a missing file, or a failed write leaves the
		// result at ERROR.
		String result = "ERROR";
		if (cancelled) {
			result = "CANCELLED";
		} else if ("com.mivorio.dev452380.app450696.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			try {
				// An index held in memory is changed in place, so the memory copy and the file
				// agree after the save.
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if (map == null) {
					try (InputStream in = new AtomicFile(getFileStreamPath(filename)).openRead()) {
						map = AudioCacheMap.read(in);
					} catch (FileNotFoundException e) {
						// A missing file starts an empty index of the default size instead of
						// failing. Such a map, like one read from the file, has no listener or
						// delete callback.
						map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
					}
				}
				// setPath stores only the file name when PATH lies in the cache directory.
				// setStatus comes last, so a listener on an in-memory map sees the path and pinned
				// flag already set.
				map.setPath(key, path);
				map.setCached(key, true);
				map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				AudioCacheSaver.save(this, filename, map);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		final Intent broadcast = new Intent("com.mivorio.dev452380.app450696.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// putExtras copies every extra of the request, not only the three read above.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
