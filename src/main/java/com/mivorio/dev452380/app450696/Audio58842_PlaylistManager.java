/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and takes cancel requests on the main thread through onStartCommand. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so the static isLoading, isExpanding
 * and isSaving helpers can read progress from other components. A loaded or expanded playlist is
 * cached in the static sharedPlaylist before its id is broadcast through LocalBroadcastManager.
 * Expand and save work on that cached playlist, so a load or a setSharedPlaylist call must come
 * first.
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

public class Audio58842_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate, so every broadcast helper depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 * broadcastError and the not-loaded broadcast copy its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Expands the playlist using string array resources
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a CANCEL request on the main thread and read by the worker. No shown code sets it
	 * back to false.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives the service instance and can be read through getSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;

	// Loads playlists from and saves them to files
	private volatile Playlist.PlaylistLoader fileLoader;

	public Audio58842_PlaylistManager() {
		super("Audio58842_PlaylistManager");
	}

	// Create intent for loading playlist from file
	static Intent createLoadIntent(Context caller, String fileName) {
		// The action is the prefix plus "action.LOAD", which is the exact string onHandleIntent
		// compares against.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD",
				null, caller, Audio58842_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME", fileName);
		// No age limit
		intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Stores a new loader in fileLoader so that onDestroy and CANCEL can mark it cancelled. The
	 * result is null when the load is cancelled, failed, stale, missing or unreadable. In the
	 * cancelled or failed cases the status stays LOADING, as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader == null) {
			return result;
		}
		try {
			long now = System.currentTimeMillis();

			fileLoader.load(this, filename);

			// Skip if loading was cancelled or failed
			if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
				// timestamp is used as a time in milliseconds. With now 1,000,000 and timestamp
				// 400,000, age is 600,000, which is fresh under the one-day default of 86,400,000.
				// A negative age, from a time later than now, counts as stale. A maxAgeMillisecs
				// of 0 or less disables the check.
				long age = now - fileLoader.timestamp;

				// Too old?
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					// Do not load playlist
					result = null;
				} else {
					// Okay to load playlist
					result = fileLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is told about the playlist before onHandleIntent broadcasts
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(result);
				}
			}
		} catch (FileNotFoundException e) {
			// Failed to open file
			result = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			// Failed to load
			e.printStackTrace();
			result = null;
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Reads the same preference file and key that writeStatus writes to, and returns UNKNOWN when
	 * the key was never written. Stored values come from status.name(), which valueOf maps back to
	 * the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Read file containing current status
		SharedPreferences storage = context.getSharedPreferences(
				"com.mivorio.dev452380.app450696.Audio58842.PlaylistManager", Context.MODE_PRIVATE);
		if (storage == null) {
			return result;
		}
		if (storage.contains("STATUS")) {
			// Get current status
			String statusString = storage.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}

	/**
	 * Every action and broadcast name is this prefix plus a suffix, so senders and receivers must
	 * build names the same way.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev452380.app450696.Audio58842.PlaylistManager.";
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * A null or empty name, or a null playlist, skips SAVING and goes straight to ERROR_SAVING
	 * with an error broadcast. Success sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String name) {
		boolean failure;
		if (playlist == null || name == null || "".equals(name)) {
			failure = true;
		} else {
			failure = false;
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlist);

			if (fileLoader == null) {
				return;
			}
			try {
				fileLoader.save(this, name);

				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(name);
			} catch (IOException e) {
				e.printStackTrace();
				failure = true;
			}
		}
		// The status is set before broadcastError because the broadcast reads the status field for
		// its STATUS extra.
		if (failure) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(name, null);
		}
	}

	/**
	 * The field and the stored copy are updated together, so the service and the static readers
	 * see the same value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Persist current status
		writeStatus("STATUS", newStatus);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences storage = getSharedPreferences(
				"com.mivorio.dev452380.app450696.Audio58842.PlaylistManager", Context.MODE_PRIVATE);
		if (storage == null) {
			return;
		}
		SharedPreferences.Editor editor = storage.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, status.name());
		// commit writes synchronously, so the stored status is on disk before any broadcast that
		// follows the setStatus call.
		editor.commit();
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent
				.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(
					"com.mivorio.dev452380.app450696.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	static Playlist getSharedPlaylist() {
		// May be in the process of expanding or may have expanded
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		// Reads the stored status rather than the field, so it works without a service instance.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, because an expand request carrying SAVE_AFTER_EXPANDING
		// ends in savePlaylist.
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// In case active loading
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null
					&& (fileLoader.isPending() || fileLoader.isRunning())) {
				// Doesn't have to finish loading as is being terminated
				fileLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
		// In case active expansion
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Dispatches on the action string. Unknown actions and a null intent are ignored.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				long maxAge = intent.getLongExtra(
						"com.mivorio.dev452380.app450696.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				// Cannot handle missing or blank filename
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Possibly cancelled while loading
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled
							|| (fileLoader != null && fileLoader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// No playlist loaded
						Intent intentNotLoaded = new Intent();
						intentNotLoaded
								.setAction(getActionPrefix()
										+ "broadcast.PLAYLIST_NOT_LOADED");
						intentNotLoaded
								.addCategory(Intent.CATEGORY_DEFAULT);
						intentNotLoaded.putExtra(
								"com.mivorio.dev452380.app450696.PlaylistManager.extra.STATUS",
								status.name());
						intentNotLoaded.putExtra(
								"com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME",
								filename);
						broadcaster.sendBroadcast(intentNotLoaded);
					} else {
						// File loaded and playlist loaded
						if (playlist != null) {
							Intent intentLoaded = new Intent();
							intentLoaded
									.setAction(getActionPrefix()
											+ "broadcast.PLAYLIST_LOADED");
							intentLoaded
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Cache loaded Playlist ready for it to be requested
							sharedPlaylist = playlist;
							intentLoaded
									.putExtra(
											"com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME",
											filename);
							intentLoaded.putExtra(
									"com.mivorio.dev452380.app450696.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcaster.sendBroadcast(intentLoaded);
						}
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Merges the shared playlist with the track arrays from resources
				Playlist sourcePlaylist = sharedPlaylist;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;

					Playlist expandedPlaylist = null;

					// Each resource id defaults to 0 when its extra is absent.
					int filesid = intent.getIntExtra(
							"com.mivorio.dev452380.app450696.PlaylistManager.extra.FILES_RES_ID",
							0);
					int titlesid = intent
							.getIntExtra(
									"com.mivorio.dev452380.app450696.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsid = intent
							.getIntExtra(
									"com.mivorio.dev452380.app450696.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesid = intent
							.getIntExtra(
									"com.mivorio.dev452380.app450696.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					// Filename for (possible) saving
					String filename = intent
							.getStringExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME");
					boolean save;
					// An empty filename turns off saving. A null filename still reaches
					// savePlaylist when the save flag is set, which then reports ERROR_SAVING.
					if ("".equals(filename)) {
						save = false;
					} else {
						// If do not have valid filename, do not save
						save = intent.getBooleanExtra(
								"com.mivorio.dev452380.app450696.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
					}

					// Covers a cancel that arrived before the expander was created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {

						Resources res = getResources();
						if (res != null) {

							expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
									sourcePlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesid);
								String[] titles = res.getStringArray(titlesid);
								String[] descriptions = res
										.getStringArray(descriptionsid);
								String[] trackTypes = res
										.getStringArray(trackTypesid);

								// Album-level metadata is copied from the source onto the expander
								// before the track arrays are merged.
								expander.artist = sourcePlaylist.artist;
								expander.artwork = sourcePlaylist.artwork;
								expander.album = sourcePlaylist.album;
								expander.genre = sourcePlaylist.genre;

								expandedPlaylist = expander.expand(files, titles,
										descriptions,
										trackTypes).build();
							}
						}
					}

					// Might be cancelled before or after expander initialised
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// The order is: notify AudioService, replace sharedPlaylist,
							// broadcast, then save. So SAVING and then SAVED or ERROR_SAVING
							// follow EXPANDED.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								Intent intentExpanded = new Intent();
								intentExpanded.setAction(getActionPrefix()
										+ "broadcast.PLAYLIST_EXPANDED");
								intentExpanded
										.addCategory(Intent.CATEGORY_DEFAULT);
								sharedPlaylist = expandedPlaylist;
								intentExpanded
										.putExtra(
												"com.mivorio.dev452380.app450696.PlaylistManager.extra.PLAYLIST_ID",
												expandedPlaylist.id);
								broadcaster.sendBroadcast(intentExpanded);
							}

							if (save) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// Shouldn't be attempting to expand null playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Filename for (possible) saving
				String filename = intent
						.getStringExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME");

				// Saves whatever sharedPlaylist holds now. If it is null, the result is
				// ERROR_SAVING and an error broadcast.
				savePlaylist(sharedPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Doesn't have to finish loading as is being terminated
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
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
