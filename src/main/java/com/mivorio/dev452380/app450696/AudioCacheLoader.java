/*
 * An IntentService that loads a saved cache index on its worker thread, one intent at a time, and
 * reports the outcome to local receivers through the action suffix of a broadcast. The map that is
 * read reaches the rest of the app only through AudioCacheService.putCacheMap, and only if the
 * service was not destroyed while reading.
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
 * Reads a cache index file (FILENAME, in the app's files) and hands it to AudioCacheService by
 * putCacheMap, then broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and
 * MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Written by onDestroy on the main thread and read on the worker thread, hence volatile. Once
	 * it is set, a map that was just read is dropped and CANCELLED is sent.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super(AudioCacheLoader.class.getSimpleName());
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.FILENAME");
		String result;
		// Parse errors from AudioCacheMap.read arrive as IOException and end in ERROR, so no map
		// is handed over.
		try (InputStream in = new AtomicFile(getFileStreamPath(filename)).openRead()) {
			final AudioCacheMap map = AudioCacheMap.read(in);
			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheService.putCacheMap(filename, map);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			// This catch precedes the IOException one because FileNotFoundException is its
			// subclass; a missing file therefore gets its own result rather than ERROR.
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		final Intent broadcast = new Intent("com.mivorio.dev452380.app450696.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev452380.app450696.extra.FILENAME", filename);
		broadcast.putExtra("com.mivorio.dev452380.app450696.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.mivorio.dev452380.app450696.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
