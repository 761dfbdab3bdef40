/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome through local broadcasts. Status changes
 * go through setStatus, which keeps the status in a volatile field for this instance and also
 * writes it to shared preferences, so the static readStatus helpers can answer from any context. A
 * playlist that has been loaded or expanded is held in the static loadedPlaylist, which later
 * EXPAND and SAVE jobs read, so one of those must run first. A CANCEL intent is handled in
 * onStartCommand on the calling thread, where it sets flags that the running job checks after its
 * load or expand step.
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

public class Audio58837_PlaylistManager extends IntentService {

	/**
	 * Kept in fields, not locals, so that onStartCommand and onDestroy can reach the loader or
	 * expander of the job that is running and cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent on the main thread and read by onHandleIntent on the worker thread,
	 * which is why it is volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so that it outlives this service instance; getLoadedPlaylist hands it to callers, and
	 * the EXPAND and SAVE jobs read it.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio58837_PlaylistManager() {
		super("Audio58837_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * loaded.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev452380.app450696.Audio58837.PlaylistManager.action.LOAD", null, context, Audio58837_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when loading is cancelled or fails, when the file is stale, missing or
	 * unreadable. Each of the last three sets its own status. Cancel and fail set none, so the
	 * status stays LOADING. On success it sets FRESH and tells AudioService before returning the
	 * playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		// Create a loader for the playlist file
		loader = new Playlist.PlaylistLoader();
		if(loader == null) { return null; }
		// Load the playlist 
		Playlist playlist = null;
		try {
			// The time is taken before the load, so the time the load itself takes does not count
			// toward the playlist's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if(loader.isCancelled() || loader.hasFailed()) {
				// Nothing to return if loading was cancelled or failed.
				return null; 
			}
			long playlistAgeMillisec = now - loader.timestamp;
			// With maxAgeMillisec 86400000 (one day) and a timestamp 25 hours old, the age is
			// 90000000, which is over the limit, so the playlist is stale. A negative age, meaning
			// a timestamp in the future, is also treated as stale.
			if(maxAgeMillisec > 0 && (playlistAgeMillisec < 0 || playlistAgeMillisec > maxAgeMillisec)) {
				// Playlist is stale.
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the value that saveStatus wrote, so it shows the last job of any instance. Returns
	 * UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored string
	 * does not name a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev452380.app450696.Audio58837.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			value = PlaylistStatus.valueOf(
					prefs.getString("STATUS", 
							PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}
	
	public static String getPrefix() {
		return "com.mivorio.dev452380.app450696.Audio58837.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		Audio58837_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING plus
	 * an error broadcast. An IOException ends the same way. Success sets SAVED, sends
	 * PLAYLIST_SAVED and returns early, so the error lines are skipped.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) { return; }
			// Write the playlist to the file
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast send the status field, so the status
	 * must be set before they are called.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev452380.app450696.Audio58837.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes to storage synchronously, so a readStatus that follows sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev452380.app450696.Audio58837.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev452380.app450696.Audio58837.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn which failure happened from the status name, for example NOT_FOUND or
		// CANCELLED_EXPANDING.
		intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }

	/**
	 * This helper and the two below read the stored status, not the field, so a static caller
	 * needs no service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) { 
		PlaylistStatus value = readStatus(contextWrapper);
		return value == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) { 
		PlaylistStatus value = readStatus(contextWrapper);
		return (value == PlaylistStatus.LOADING) || (value == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) { 
		PlaylistStatus value = readStatus(contextWrapper);
		return (value == PlaylistStatus.SAVING) || (value == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while the status is SAVING.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Each job runs to completion before the next queued intent is handled. Its end state is
	 * stored through setStatus and announced with a broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev452380.app450696.Audio58837.PlaylistManager.action.LOAD".equals(action)) {
				// Load a playlist.
				setStatus(PlaylistStatus.LOADING);
					
				// Get the file name of the playlist.
				String filename = intent.getStringExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				long maxAgeMillisec = intent.getLongExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
				// This is checked after the load because CANCEL arrives on another thread. A
				// cancel reports CANCELLED_LOADING even if a playlist was read.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(playlist != null) {
					if(playlist != null) {
						Intent i = new Intent();
						i.setAction("com.mivorio.dev452380.app450696.Audio58837.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast, so a receiver that
						// calls getLoadedPlaylist gets this playlist.
						setLoadedPlaylist(playlist);
						i.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME", filename);
						i.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					Intent i = new Intent();
					i.setAction("com.mivorio.dev452380.app450696.Audio58837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
					// or still LOADING when the loader failed without an exception.
					i.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.STATUS", status.name());
					i.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);
				}
			} else if ("com.mivorio.dev452380.app450696.Audio58837.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand a playlist (that has already been loaded).
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				String newPlaylistId = "";

				// Expanding works on the playlist held from an earlier load. Without one, the else
				// branch at the end reports ERROR_EXPANDING with no id.
				Playlist playlist = Audio58837_PlaylistManager.loadedPlaylist;
				if(playlist != null) {
					newPlaylistId = playlist.id;

					// Each resource id defaults to 0 when its extra is missing.
					int filesResource = intent.getIntExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResource = intent.getIntExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResource = intent.getIntExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResource = intent.getIntExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					// Get a name if we're to save.
					String filename = intent.getStringExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME");
					// Should we save after expanding?
					boolean saveAfter = false;
					if(!"".equals(filename)) {
						saveAfter = intent.getBooleanExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					if(cancelled) {
						// Cancelled before we got going.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						newPlaylist = null;
						return;
					} else if(playlist != null) {
						Resources resources = getResources();
						if(resources != null) {
							// The expander is stored in the field before expand runs, so a CANCEL
							// that arrives meanwhile can call cancel on it.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(expander != null) {
								String[] files = resources.getStringArray(filesResource);
								String[] titles = resources.getStringArray(titlesResource);
								String[] descriptions = resources.getStringArray(descriptionsResource);
								String[] trackTypes = resources.getStringArray(trackTypesResource);
								// The new playlist keeps the source's id, title, description,
								// category, author and image URL, and gets its tracks from the
								// four arrays.
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during expand wins over a result, so no expanded playlist is stored
					// or broadcast.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, newPlaylistId);
						return;
					}

					if(newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the static playlist is replaced and
						// PLAYLIST_EXPANDED is sent.
						AudioService.onPlaylistExpanded(newPlaylist);
						
						if(newPlaylist != null) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev452380.app450696.Audio58837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(newPlaylist);
							i.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						
						// The save moves the status on from EXPANDED to SAVING and then to SAVED
						// or ERROR_SAVING.
						if(saveAfter) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, newPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev452380.app450696.Audio58837.PlaylistManager.action.SAVE".equals(action)) {
				// Save a playlist (that has already been loaded).
				setStatus(PlaylistStatus.SAVING);
				// This uses the static playlist. If none has been loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev452380.app450696.Audio58837.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so CANCEL reaches a job that is
	 * already running. The CANCEL intent is still passed to super and queued, and onHandleIntent
	 * then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev452380.app450696.Audio58837.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
