/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, handling one
 * queued intent at a time. Each step records its progress as a PlaylistStatus, both in a field and
 * in private shared prefs, so the static helpers can read it from any ContextWrapper. Results go
 * out as local broadcasts. A loaded or expanded playlist is kept in the static currentPlaylist,
 * which expand and save read, so a load (or setCurrentPlaylist) has to come before either of them.
 * Cancel requests arrive through onStartCommand on the main thread and set flags that the worker
 * thread checks.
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

public class Audio58841_PlaylistManager extends IntentService
{
	public static final String ACTION_LOAD	= "com.mivorio.dev452380.app450696.Audio58841.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.mivorio.dev452380.app450696.Audio58841.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mivorio.dev452380.app450696.Audio58841.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev452380.app450696.Audio58841.PlaylistManager.action.SAVE";
	
	/**
	 * The extra keys use a prefix without Audio58841, so getActionPrefix does not match them.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev452380.app450696.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev452380.app450696.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev452380.app450696.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev452380.app450696.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev452380.app450696.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev452380.app450696.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev452380.app450696.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS	= "com.mivorio.dev452380.app450696.PlaylistManager.extra.STATUS";
	
	private static final String BROADCAST_PREFIX = "com.mivorio.dev452380.app450696.Audio58841.PlaylistManager.broadcast";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

	public static final String SHARED_PREFS_NAME = "com.mivorio.dev452380.app450696.Audio58841.PlaylistManager";
	public static final String PREFS_STATUS = "STATUS";

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, so it is volatile.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel whatever load, save or expand is
	 * running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Shared by every instance of the service, so a playlist loaded by one started service is
	 * visible to the next.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * A max age of 0 accepts a playlist of any age. Without this extra, onHandleIntent would fall
	 * back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Audio58841_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist playlist = null;
		
		// savePlaylist also replaces this field, which is why onDestroy checks the status before
		// cancelling it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, fileName);
				// On cancel or failure no status is set here and null is returned, so the status
				// stays as the caller left it.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// A max age of zero or less accepts a playlist of any age
					long playlistAge = currentTime - loader.timestamp;
					// Example: maxAge 86,400,000 and a timestamp one hour old gives an age of
					// 3,600,000, so the playlist is FRESH. A timestamp in the future gives a
					// negative age, which is STALE whenever maxAge is above 0.
					if (maxAge <= 0 || playlistAge >= 0 && playlistAge <= maxAge)
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	public Audio58841_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio58841_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored string must be an enum
	 * constant name, as written by saveStatus, or valueOf throws.
	 */
	static PlaylistStatus loadStatus(ContextWrapper c)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREFS_STATUS))
			{
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = loadStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = loadStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper c)
	{
		return loadStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * The prefix of the manager's action and broadcast names. It differs from SHARED_PREFS_NAME by
	 * the trailing dot, so it does not name the prefs that hold the status.
	 */
	public static String getActionPrefix()
	{
		return SHARED_PREFS_NAME + ".";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any intent is handled, because every send method uses it. Local
		// broadcasts reach only receivers in this app's process.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Unless we're just saving, cancel any in progress load
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}

		// Cancel any in progress expand
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread, so a cancel takes effect while the worker is still busy.
		// The cancel intent is still queued by super, but onHandleIntent has no branch for it.
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(fileName, null);
				}
				else
				{
					final Playlist freshPlaylist = loadPlaylist(fileName, maxAge);
					
					// Cancellation is checked only after loadPlaylist returns. Any of the three
					// flags turns the result into CANCELLED_LOADING, even if a playlist was
					// loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(fileName, null);
					}
					else if (freshPlaylist == null)
					{
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status carries the reason, such as STALE, NOT_FOUND or
						// ERROR_LOADING, as set by loadPlaylist.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
					else
					{
						if (freshPlaylist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = freshPlaylist;
							loadedIntent.putExtra(EXTRA_FILENAME, fileName);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, freshPlaylist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				
				if (sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
				else
				{
					playlistId = sourcePlaylist.id;

					// Each id must name a string array resource, because getStringArray is called
					// on all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Assigned to the field before expand runs, so onStartCommand and
							// onDestroy can cancel it while it is working.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypeStrings = res.getStringArray(trackTypesResId);
								expander.artist = sourcePlaylist.artist;
								expander.genre = sourcePlaylist.genre;
								expander.album = sourcePlaylist.album;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypeStrings).build();
							}
						}
					}

					// A cancel takes priority over a null result, so a cancelled expand reports
					// CANCELLED_EXPANDING, not ERROR_EXPANDING.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					}
					else if (expandedPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the current playlist means a later ACTION_SAVE writes the
							// expanded version.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						
						// If we're also saving, start the save operation now
						if (saveAfterExpanding)
						{
							// This runs on the same worker thread, so the save finishes before the
							// next queued intent is handled.
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist the last load, expand or setCurrentPlaylist left. If
				// there is none, the result is ERROR_SAVING.
				Playlist sourcePlaylist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(sourcePlaylist, fileName);
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(fileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Setting the status to SAVING first stops onDestroy from cancelling this loader while
			// the file is being written.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, fileName);
					// SAVED is set before the broadcast, so receivers that read the prefs see the
					// final status.
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(fileName);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendError(fileName, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus status)
	{
		// The field lets onDestroy and the broadcasts read the status without touching prefs. The
		// prefs copy serves the static helpers.
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(key, status.name());
				// commit writes synchronously, so the new status can be read as soon as setStatus
				// returns.
				edit.commit();
			}
		}
	}
	
	private void sendPlaylistSaved(String fileName)
	{
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(savedIntent);
	}
	
	private void sendError(String fileName, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes the status from the field, so callers must call setStatus before sendError, as
		// every call site does.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Lets other code provide the playlist that expand and save use without going through a load.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
}
