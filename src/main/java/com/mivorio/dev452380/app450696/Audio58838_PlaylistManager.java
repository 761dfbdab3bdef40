/*
 * Runs playlist jobs one intent at a time on an IntentService worker thread. A load intent reads a
 * file through Playlist.PlaylistLoader. An expand intent rebuilds the current playlist from
 * string-array resources through Playlist.PlaylistExpander. A save intent writes the current
 * playlist back to a file. Each outcome is reported with a LocalBroadcastManager broadcast and
 * recorded as a PlaylistStatus, both in a field and in shared preferences, so other components can
 * poll it through the static is... methods; the static currentPlaylist carries the result of a
 * load or expand into later expand and save intents, while a cancel intent is caught in
 * onStartCommand on the main thread.
 */
package com.mivorio.dev452380.app450696;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves Playlist objects in the background.<br/>
 * A freshly loaded playlist is handed to AudioService.
 */
public class Audio58838_PlaylistManager extends IntentService {
	
	/**
	 * Action and broadcast strings begin with getPrefix(), but the EXTRA_ keys use a prefix
	 * without the Audio58838 segment, so senders and receivers must use these constants rather
	 * than build keys from the prefix.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev452380.app450696.Audio58838.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.mivorio.dev452380.app450696.Audio58838.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.mivorio.dev452380.app450696.Audio58838.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev452380.app450696.Audio58838.PlaylistManager.action.EXPAND";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev452380.app450696.Audio58838.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev452380.app450696.Audio58838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev452380.app450696.Audio58838.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev452380.app450696.Audio58838.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev452380.app450696.Audio58838.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev452380.app450696.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev452380.app450696.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev452380.app450696.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev452380.app450696.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev452380.app450696.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev452380.app450696.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev452380.app450696.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev452380.app450696.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Shared-preferences file holding the single key NAME_STATUS, whose value is a PlaylistStatus
	 * name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev452380.app450696.Audio58838.PlaylistManager";
	private static final String NAME_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives each intent and each service instance within the process;
	 * load and expand write it, while expand and save read it.
	 */
	private static Playlist currentPlaylist;
		
	/**
	 * Volatile because onStartCommand and onDestroy read and change these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent; onHandleIntent checks it after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio58838_PlaylistManager() {
		super("Audio58838_PlaylistManager");
	}
	
	/**
	 * Builds a load intent with max age 0, so the file is accepted whatever its timestamp.
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio58838_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the loaded playlist, or null when the file is stale, missing or unreadable, or when
	 * the loader ends cancelled or failed. On success it sets FRESH and passes the playlist to
	 * AudioService before onHandleIntent broadcasts it. A cancelled or failed load without an
	 * exception leaves the status that onHandleIntent set, LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		long t = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: t = 10000 and loader.timestamp = 4000 give age 6000; with
					// maxAgeMillis 5000 the file is STALE, and with 0 the check is skipped. A
					// timestamp later than t gives a negative age, which is also treated as stale.
					long age = t - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					
setStatus(PlaylistStatus.FRESH);
AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gets NOT_FOUND rather than ERROR_LOADING.
				errorStatus = PlaylistStatus.NOT_FOUND;
} catch (IOException e) {
e.printStackTrace();
errorStatus = PlaylistStatus.ERROR_LOADING;
			}
        }
        if (errorStatus != null) setStatus(errorStatus);
        return playlist;
	}
	
	/**
	 * Attempt to retrieve the last status from shared preferences.
	 * @param ctx
	 * @return
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(NAME_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name; the default argument is never used, since contains() was checked first.
			status = PlaylistStatus.valueOf(settings.getString(NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/** Prefix shared by the actions and broadcasts of this service. **/
	public static String getPrefix() {
		return "com.mivorio.dev452380.app450696.Audio58838.PlaylistManager.";
	}
	
	/**
	 * Lets other classes replace the playlist that a later expand or save intent will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails before any file work, and
		// broadcastError reports ERROR_SAVING with no playlist id.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// A loader wrapping the given playlist does the writing; it goes into the shared
			// field, where a cancel intent can still flag it, though onDestroy leaves it alone
			// while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Record the new status, also in shared preferences.
	 * @param status The new status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds EXTRA_STATUS in broadcasts, while the preference copy is what the static
		// queries read, so both are updated together.
		this.status = status;
		putStatus(NAME_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Attempt to save the status to shared preferences. 
	 * @param name The preference key
	 * @param value The status to store
	 */
	private void putStatus(String name, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				// commit() writes synchronously, so the stored status is updated before the job
				// moves to its next step.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error together with the current status.
	 * @param filename The filename involved, or null
	 * @param playlistId Id of the playlist involved, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set the failing status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Attempt to retrieve the last status from shared preferences. 
	 * @return true if currently expanding
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		// Reads the persisted value, so it reflects the last status written by any instance of the
		// service.
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Attempt to retrieve the last status from shared preferences. 
	 * @return true if currently loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Attempt to retrieve the last status from shared preferences. 
	 * @return true if currently saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled, because every broadcast in this class is sent
		// through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Runs on the main thread, possibly while onHandleIntent is still working. A pending or
		// running loader is marked cancelled unless a save is in progress, and a pending or
		// running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Load, expand or save a playlist as requested by the intent's action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so isLoadingOrExpanding returns true for the whole
				// job.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 0 or less means the file is loaded whatever its age
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes precedence over a result: even a playlist already handed
					// to AudioService by loadPlaylist is then neither broadcast nor stored as
					// current.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on success, so a failed load keeps the
							// previous playlist for later expand or save intents.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// NOT_LOADED carries the status left by loadPlaylist, such as STALE or
						// NOT_FOUND, so receivers can tell the cases apart.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				// Expansion starts from whatever playlist the last load, expand or
				// setCurrentPlaylist left.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = oldPlaylist.id;
					// Each id must name a string-array resource; getStringArray throws
					// Resources.NotFoundException for an id with no such resource.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test: a null filename with the flag true gives
					// saveAfterExpanding true, and savePlaylist then reports ERROR_SAVING. An
					// empty filename turns saving off.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							// The expander takes the old id and title, and the lines below copy
							// artist, album, image URL and genre, so only the tracks come from the
							// resource arrays.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypeNames = r.getStringArray(trackTypesResId);
								expander.artist = oldPlaylist.artist;
								expander.album = oldPlaylist.album;
								expander.imageUrl = oldPlaylist.imageUrl;
								expander.genre = oldPlaylist.genre;
								playlist = expander.expand(files, titles, descriptions, trackTypeNames).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before currentPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs on the same worker thread after the expanded broadcast, so
						// the status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared current playlist; the intent supplies only the target filename.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	/* cancelling is handled in onStartCommand() */
            }
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before the worker queue reaches it, so a
		// cancel can reach a job that is already running. Every intent, including a cancel, is
		// still passed to super, which queues it for onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels the loader and expander again
			// if they are still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
