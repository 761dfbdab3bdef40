/*
 * Runs playlist LOAD, EXPAND and SAVE requests on the IntentService worker thread. Each request
 * receives an intent whose action starts with actionPrefix() and whose extras start with
 * EXTRA_PREFIX. Each step stores a PlaylistStatus both in the instance and in private
 * SharedPreferences, so the static status checks can read it from any ContextWrapper without a
 * running instance. Results go out as local broadcasts. A loaded or expanded playlist is kept in
 * the static currentPlaylist, which EXPAND and SAVE read, so those two depend on an earlier LOAD
 * or setCurrentPlaylist. CANCEL is caught in onStartCommand and marks the running loader or
 * expander as cancelled.
 */
package com.mivorio.dev452380.app450696;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio58835_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance: LOAD and EXPAND set it on success, EXPAND and
	 * SAVE read it, and other classes reach it through setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns loader and expander while onStartCommand and
	 * onDestroy read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once CANCEL sets this it is never cleared, so every later LOAD, and every later EXPAND with
	 * a current playlist, handled by this same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Per-instance copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
	 * copy it into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	public Audio58835_PlaylistManager() {
		super("Audio58835_PlaylistManager");
	}

	/**
	 * Default maximum age of a cached playlist file before it counts as stale.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000;

	/** Prefix of the intent extras (differs from the action prefix). */
	private static final String EXTRA_PREFIX = "com.mivorio.dev452380.app450696.PlaylistManager.";

	/**
	 * Private preferences file that holds the status under the key STATUS; readStatus and
	 * writeStatus both use it.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev452380.app450696.Audio58835.PlaylistManager";

	/**
	 * The max age of 0 fails the maxAgeMillisecs > 0 test in loadPlaylist, so a file loaded
	 * through this intent is never reported STALE.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent i = new Intent(actionPrefix() + "action.LOAD",
				null, context, Audio58835_PlaylistManager.class);
		i.putExtra(EXTRA_PREFIX + "extra.FILENAME", playlistFilename);
		i.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			String statusString = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	public static String actionPrefix() {
		return "com.mivorio.dev452380.app450696.Audio58835.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader holds a save and is not marked cancelled; the expander
		// is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns a playlist only when the file loaded without cancel or failure and passed the age
	 * check; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or still
	 * LOADING after a cancel or a failure that threw nothing.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so time spent loading is not counted in the age.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// If the loader is cancelled or has failed, nothing is read and null is
				// returned. onHandleIntent then reports CANCELLED_LOADING because the loader is
				// cancelled.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					if (maxAgeMillisecs > 0) {
						// With the default max age of 86,400,000 ms, a file stamped 90,000,000 ms
						// before now gives an age over the limit, so STALE is set and null
						// returned; a timestamp later than now gives a negative age and is treated
						// the same way.
						long age = now - loader.timestamp;
						if (age < 0 || age > maxAgeMillisecs) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Runs on this worker thread before onHandleIntent replaces currentPlaylist
					// and sends PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// or a missing file would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename sets ERROR_SAVING and broadcasts an error
	 * without touching any file.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		// SAVING is set before the loader is replaced, so onDestroy sees it and leaves this saving
		// loader unmarked.
		setStatus(PlaylistStatus.SAVING);
		// Replacing loader makes this saving loader the one a CANCEL arriving during the save
		// marks as cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFilename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFilename, null);
			}
		}
	}

	/**
	 * Stores the status in this service and in SharedPreferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously on this worker thread, so readStatus in another
				// component sees the new value once setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(actionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", playlistFilename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The STATUS extra comes from the status field, so every caller sets the error status first; a
	 * null filename or playlistId is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(actionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio58835_PlaylistManager.currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read only the persisted status; before any request has written one they see
	 * UNKNOWN and return false.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus st = readStatus(contextWrapper);
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus st = readStatus(contextWrapper);
		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}

	/**
	 * IntentService calls this on its worker thread for one intent at a time in arrival order, so
	 * a SAVE queued after an EXPAND saves the playlist that EXPAND left in currentPlaylist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((actionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is stored before the filename check, so isLoadingOrExpanding is true
				// from the start of the request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// Without this extra the max age falls back to one day, 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is tested after loading and wins over any returned playlist, so a
				// cancel error is broadcast instead of PLAYLIST_LOADED.
				Playlist playlist = loadPlaylist(filename, maxAge);
				// A loader still cancelled after loadPlaylist never read the file. A cancelled
				// expander left from an earlier EXPAND also counts.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						Intent intentResult = new Intent();
						intentResult.setAction(actionPrefix() + "broadcast.PLAYLIST_LOADED");
						intentResult.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast goes out, so receivers
						// calling getCurrentPlaylist see the new playlist.
						Audio58835_PlaylistManager.currentPlaylist = playlist;
						intentResult.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
						intentResult.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(intentResult);
					}
				}
				else {
					Intent intentResult = new Intent();
					intentResult.setAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					intentResult.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
					// LOADING when the loader failed without throwing.
					intentResult.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
					intentResult.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
					broadcaster.sendBroadcast(intentResult);
				}
			}
			else if ((actionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				// Reads the static once, so the whole expansion works on one playlist even if
				// setCurrentPlaylist runs meanwhile.
				Playlist source = currentPlaylist;
				if (source != null) {
					playlistId = source.id;
					// Each array resource id is 0 when its extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
					// A missing filename gives null, which passes the empty-string test, so the
					// extra alone sets the flag; savePlaylist then reports ERROR_SAVING for the
					// null name.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if (source != null) {
						// request by resource id:
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expander starts from the source's existing lists before the
								// resource arrays are passed to expand.
								expander.files = source.files;
								expander.titles = source.titles;
								expander.descriptions = source.descriptions;
								expander.trackTypes = source.trackTypes;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that lands during expand wins over any playlist that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						// EXPANDED is set before AudioService is told and the broadcast is sent; a
						// following save then moves the status on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent intentResult = new Intent();
							intentResult.setAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							intentResult.addCategory(Intent.CATEGORY_DEFAULT);
							Audio58835_PlaylistManager.currentPlaylist = playlist;
							intentResult.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(intentResult);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((actionPrefix() + "action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when the current playlist or the
				// filename is missing.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio58835_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ((actionPrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
	 * CANCEL reaches the loader and expander while an earlier request is still being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((actionPrefix() + "action.CANCEL").equals(action)) {
				// The worker thread sees this flag and the loader and expander changes at once
				// through their volatile fields.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
