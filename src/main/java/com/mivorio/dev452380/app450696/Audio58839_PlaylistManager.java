/*
 * Runs playlist load, expand and save jobs one at a time on a background worker, triggered by
 * intents, and reports each outcome through local broadcasts. Every job writes its progress to a
 * volatile status field and to shared preferences, so other components can query the state through
 * the static helpers. Loaded and expanded playlists are kept in a static field, which the expand
 * and save actions read as their input. A cancel intent is handled on the main thread in
 * onStartCommand, so it can stop a job that is still running on the worker.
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

public class Audio58839_PlaylistManager extends IntentService
{
	/**
	 * Action names are matched in onHandleIntent; only the load intent has a static builder here.
	 */
	private static final String ACTION_LOAD = 
			"com.mivorio.dev452380.app450696.Audio58839.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = 
			"com.mivorio.dev452380.app450696.Audio58839.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = 
			"com.mivorio.dev452380.app450696.Audio58839.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = 
			"com.mivorio.dev452380.app450696.Audio58839.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILES_RES_ID = 
			"com.mivorio.dev452380.app450696.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.mivorio.dev452380.app450696.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.mivorio.dev452380.app450696.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.mivorio.dev452380.app450696.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.mivorio.dev452380.app450696.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE = 
			"com.mivorio.dev452380.app450696.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Status lives in the preferences file PREFS_NAME_PREFIX, so static queries can read it
	 * without a service instance.
	 */
	public static final String BASE_PREFS_NAME = "com.mivorio.dev452380.app450696.";
	public static final String PREFS_NAME_PREFIX = 
			BASE_PREFS_NAME+"Audio58839.PlaylistManager";

	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE read it as their input
	 * playlist.
	 */
	private static Playlist currentPlaylist=null;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	public static final String EXTRA_FILENAME = 
			"com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = 
			"com.mivorio.dev452380.app450696.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.mivorio.dev452380.app450696.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Extras per broadcast: LOADED has filename and playlist id; NOT_LOADED has status and
	 * filename; SAVED has filename; EXPANDED has playlist id; ERROR has status plus filename or id
	 * when non-null.
	 */
	public static final String ACTION_PLAYLIST_LOADED =
			"com.mivorio.dev452380.app450696.Audio58839.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev452380.app450696.Audio58839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED =
			"com.mivorio.dev452380.app450696.Audio58839.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED =
			"com.mivorio.dev452380.app450696.Audio58839.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR =
			"com.mivorio.dev452380.app450696.Audio58839.PlaylistManager.broadcast.ERROR";

	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,null,context,
				Audio58839_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// The product is 0, so loadPlaylist skips the age check for intents built here.
		intent.putExtra(EXTRA_MAX_AGE, (long)(86400*1000*0));
		return intent;
	}

	public Audio58839_PlaylistManager() {
		super("Audio58839_PlaylistManager");
	}
	
    /**
     * Returns the playlist only when loading succeeds and the file is fresh enough; otherwise
     * returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
    	if (loader!=null) {
    		try {
    			// Taken before load() so the time spent loading the file does not add to the age.
    			long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or failed, no status is set here, so the status
				// stays LOADING from onHandleIntent.
				if (!loader.isCancelled() && !loader.hasFailed()) {
				    long age = now - loader.timestamp;
				    // With maxAge 86,400,000 and a timestamp 90,000,000 ms old, age exceeds maxAge
				    // and the result is STALE with a null playlist. A timestamp in the future
				    // (negative age) is also treated as stale.
				    if (maxAge > 0 && (age < 0 || age > maxAge)) {
				    	setStatus(PlaylistStatus.STALE);
				    }
				    else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before onHandleIntent broadcasts the load
						// result.
						AudioService.onPlaylistLoaded(playlist);
				    }
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return playlist;
	}

	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME_PREFIX,Context.MODE_PRIVATE);
		if (prefs!=null && prefs.contains(PREFS_KEY_STATUS)) {
			// If the stored string is not a PlaylistStatus name, valueOf throws
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefsPrefix() {
		return PREFS_NAME_PREFIX+".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio58839_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING. An
		// IOException from the save ends there too.
		if (playlist!=null && filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader==null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Returns here so that a successful save does not fall through to the error path
				// below.
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so static readers see the new status as soon as this
		// returns.
		storeStatus(PREFS_KEY_STATUS,status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME_PREFIX,Context.MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString(key,status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was last set, so callers set the failure status before calling
		// this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId!=null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not marked cancelled, so an in-progress write is allowed to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the intent has no max-age extra, the default is one day (86,400,000 ms).
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000*86400);
				if (filename != null && !"".equals(filename)) {
				    final Playlist playlist = loadPlaylist(filename, maxAge);
				    // A cancel from onStartCommand may arrive during loadPlaylist, so cancellation
				    // is checked before the result is used.
				    if (cancelled || (loader != null && loader.isCancelled()) || 
				    		(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
				    }
				    else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before sending, so receivers calling
							// getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
				    }
				    else {
						// Covers STALE, NOT_FOUND, ERROR_LOADING and a failed loader, whose status
						// is still LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
				    }
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the last loaded or expanded playlist; if none exists, the
				// request fails with ERROR_EXPANDING.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// If an extra is missing, its id defaults to 0. The four arrays are passed
					// together to expand.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// For a null filename the empty-string test is true, so the flag alone
					// decides. savePlaylist then rejects the null filename and sets ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					// A cancel received before this job began stops it here, before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res!=null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id,sourcePlaylist.title);
							if (expander != null) {
								String[] playlistFiles = res.getStringArray(filesResId);
							    String[] playlistTitles = res.getStringArray(titlesResId);
							    String[] playlistDescs = res.getStringArray(descriptionsResId);
							    String[] playlistTrackTypes = res.getStringArray(trackTypesResId);
							    // Copies the descriptive fields of the source playlist so the
							    // expanded playlist keeps them.
							    expander.baseUrl = sourcePlaylist.baseUrl;
							    expander.title = sourcePlaylist.title;
							    expander.folder = sourcePlaylist.folder;
							    expander.description = sourcePlaylist.description;
								playlist = expander.expand(playlistFiles, playlistTitles, 
										playlistDescs, playlistTrackTypes).build();
							}
						}
					}
					// The expander may have been cancelled from the main thread while expand was
					// running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
					    AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source, so a later SAVE writes
							// the expanded version.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// Saving moves the status from EXPANDED on to SAVING, then to SAVED or
							// ERROR_SAVING, and sends its own broadcast.
							savePlaylist(playlist,filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid; if they are not, the
				// status ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// The loader's state is set directly, and the running load sees it through
					// isCancelled.
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent is still passed to super and queued, so it later reaches
				// onHandleIntent, where it does nothing.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
