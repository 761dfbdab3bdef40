/*
 * Downloads one URL at a time into a local file on the IntentService worker thread and reports
 * each stage as a local broadcast carrying the request's own extras: DOWNLOADING, then PROGRESS
 * updates, then DOWNLOADED, ERROR or CANCELLED. onStartCommand runs on the main thread and handles
 * CANCEL intents straight away. It sets volatile flags on the service and on the current
 * DownloadProgressListener, and the worker sees them through the fetcher's progress callbacks.
 * fromUri and timestamp hold the job in progress so that a cancel can be matched against it.
 */
package com.mivorio.dev452380.app450696;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Set in onCreate, so the send methods must not run before the service is created.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * These fields are written by the worker thread and read by onStartCommand on the main thread,
	 * so they are volatile.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;

	/**
	 * Replaced for each download; onStartCommand and onDestroy use it to reach the running fetch.
	 */
	volatile DownloadProgressListener progressListener;

	/**
	 * Bridges FileFetcher callbacks to PROGRESS broadcasts for one download, copying the request
	 * extras into each one.
	 */
	final class DownloadProgressListener implements FileFetcher.DownloadListener {
		private String fromUri;
		volatile boolean cancelled;
		private long totalBytes;
		private Intent originalIntent;

		DownloadProgressListener(String fromUri, Intent originalIntent) {
			super();
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final boolean onProgress(long bytes) {
			// Once the flag is set, no more progress broadcasts are sent, and the flag is returned
			// to the fetcher.
			if (!cancelled) {
				FileDownloader.this.sendProgress(fromUri, bytes, totalBytes, originalIntent);
			}

			return cancelled;
		}

		@Override
		public final void setTotalBytes(long bytes) {
			totalBytes = bytes;
		}

		@Override
		public final int getBufferSize() {
			// Uses 5% of the total size, with a floor of 2 MiB. For 100 MiB that is 5 MiB; for 10
			// MiB, 5% is 512 KiB, so 2 MiB is used; with no total set (0), it is 2 MiB.
			return Math.max((int) (((double) totalBytes) * 0.05), 2 * 1024 * 1024);
		}
	}

	public FileDownloader() {
		super(FileDownloader.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags any in-flight fetch so it can stop once the service is being torn down.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel is handled in onStartCommand; here it would only be taken for a bad request.
		if ("com.mivorio.dev452380.app450696.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		// Stored in fields so that a later CANCEL can be compared against this job. A missing
		// timestamp is 0, which lets any cancel match.
		fromUri = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev452380.app450696.extra.TIMESTAMP", 0);
		final String toPath = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev452380.app450696.extra.UNACCEPTABLE_MIME_TYPES");
		final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev452380.app450696.extra.OVERWRITE", true);
		// Without a source or target there is nothing to fetch, so only an ERROR is broadcast.
		if (fromUri == null || toPath == null) {
			final String errorMessage = getString(R.string.error_invalid_parameters);
			sendError(fromUri, errorMessage, intent);
			return;
		}

		final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Cancellation wins even if a file came back, so a partial file is never reported as
		// DOWNLOADED.
		if (cancelled) {
			sendCancelled(fromUri, intent);
			return;
		}
		// A null file means an ERROR has already been broadcast.
		if (file != null) {
			sendDownloaded(fromUri, file.getAbsolutePath(), intent);
		}
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		if (fromUri == null || toPath == null) {
			return null;
		}

		File toFile = new File(toPath);
		// When the target is a directory, the file name is guessed from the URL and the file goes
		// inside that directory.
		if (toFile.isDirectory()) {
			// Target is a directory: name the file after the source URL
			final String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			toFile = new File(toFile, filename);
		}

		// With overwrite off, an existing file is returned untouched, so the caller broadcasts
		// DOWNLOADED without DOWNLOADING or PROGRESS.
		if (!overwrite && toFile.exists()) {
			return toFile;
		}

		WifiManager.WifiLock wifiLock = null;
		try {
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			if (wifiLock != null) {
				// Not reference counted, so the single release in finally frees the lock.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e) {
					// If the lock can't be taken, the download still goes ahead without it.
					e.printStackTrace();
				}
			}

			final String absoluteToPath = toFile.getAbsolutePath();
			sendDownloading(fromUri, absoluteToPath, originalIntent);

			progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));

			FileFetcher.fetch(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);

			return toFile;
		}
		catch (IOException e) {
			e.printStackTrace();
			sendError(fromUri, e.getMessage(), originalIntent);
		}
		finally {
			// Runs on every exit, including the IllegalArgumentException thrown above, so the lock
			// is never left held.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		return null;
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
	 * worker is still busy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev452380.app450696.FileDownloader.action.CANCEL")) {
				final String cancelUri = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.FROM_URI");
				final long cancelTimestamp = intent.getLongExtra("com.mivorio.dev452380.app450696.extra.TIMESTAMP", 0);

				// Either side having no timestamp matches. Otherwise a cancel older than the
				// current job is ignored: a job started at 1000 is cancelled by 1000 or later, but
				// not by 900.
				final boolean timestampMatches = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
				// Since && binds tighter than ||, a cancel without a URI stops whatever is
				// running. One with a URI must be non-empty, equal the current URI and pass the
				// timestamp check.
				if (cancelUri == null || cancelUri.length() > 0 && cancelUri.equals(fromUri) && timestampMatches) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					sendCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}

		// The CANCEL intent is still queued here; onHandleIntent then returns early for it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void sendDownloading(String fromUri, String toPath, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev452380.app450696.FileDownloader.broadcast.DOWNLOADING");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Extras are copied first so the FROM_URI and TO_PATH put after them override any values
		// with the same keys.
		if (originalIntent != null) {
			final Bundle extras = originalIntent.getExtras();
			broadcastIntent.putExtras(extras);
		}
		broadcastIntent.putExtra("com.mivorio.dev452380.app450696.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev452380.app450696.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendDownloaded(String fromUri, String toPath, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev452380.app450696.FileDownloader.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			final Bundle extras = originalIntent.getExtras();
			broadcastIntent.putExtras(extras);
		}
		broadcastIntent.putExtra("com.mivorio.dev452380.app450696.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev452380.app450696.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendProgress(String fromUri, long byteCount, long totalBytes, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev452380.app450696.FileDownloader.broadcast.PROGRESS");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			final Bundle extras = originalIntent.getExtras();
			broadcastIntent.putExtras(extras);
		}
		broadcastIntent.putExtra("com.mivorio.dev452380.app450696.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev452380.app450696.extra.PROGRESS_BYTES", byteCount);
		// Stays 0 until the fetcher calls setTotalBytes.
		broadcastIntent.putExtra("com.mivorio.dev452380.app450696.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev452380.app450696.FileDownloader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Also reached for bad requests, so the extras are checked for null before copying.
		if (originalIntent != null && originalIntent.getExtras() != null) {
			final Bundle extras = originalIntent.getExtras();
			broadcastIntent.putExtras(extras);
		}
		broadcastIntent.putExtra("com.mivorio.dev452380.app450696.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev452380.app450696.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendCancelled(String fromUri, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev452380.app450696.FileDownloader.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null && originalIntent.getExtras() != null) {
			final Bundle extras = originalIntent.getExtras();
			broadcastIntent.putExtras(extras);
		}
		broadcastIntent.putExtra("com.mivorio.dev452380.app450696.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
