/*
 * An IntentService that writes the in-memory cache index for one file name while running in the
 * foreground, then announces the result through a local broadcast whose action ends in that
 * result. AudioCacheUpdater also uses save, and notification supplies the foreground notification
 * for both services.
 */
package com.mivorio.dev452380.app450696;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache index that AudioCacheService holds for FILENAME (getCacheMap) to that file in
 * the app's files, then broadcasts SAVED, CANCELLED or ERROR with FILENAME. It is started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Set by onDestroy and checked only once before writing, so a write that has already started
	 * still completes.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super(AudioCacheSaver.class.getSimpleName());
	}

	/** The foreground notification of the index writers, on AudioCacheService's channel. */
	static Notification notification(Context context) {
		// audio_cache is the notification channel id. The notification is ongoing, so the user
		// cannot swipe it away while the service runs.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The service enters the foreground in onCreate, before any intent is handled.
		startForeground(R.id.audio_cache_save_notification, notification(this));
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	/** Writes the map whole or not at all. */
	static void save(Context context, String filename, AudioCacheMap map) throws IOException {
		final AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
		// startWrite writes to a new file beside the real one. finishWrite makes that file the
		// real one, and failWrite discards it and keeps the previous contents.
		final FileOutputStream out = file.startWrite();
		try {
			// map.write holds the map's lock, so the JSON is one consistent snapshot even while
			// other threads update the map.
			map.write(out);
			file.finishWrite(out);
		} catch (IOException e) {
			file.failWrite(out);
			throw e;
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// Stays ERROR when no map is held for the file name or when the write fails.
		String result = "ERROR";
		if (cancelled) {
			result = "CANCELLED";
		} else if (map != null) {
			try {
				save(this, filename, map);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		final Intent broadcast = new Intent("com.mivorio.dev452380.app450696.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev452380.app450696.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
