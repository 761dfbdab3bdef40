/*
 * Drives a screen that lists one audio playlist and plays it through AudioService, with
 * AudioCacheService tracking downloaded copies of tracks. The playlist is either built at once
 * from resource arrays or requested from the Audio58837_PlaylistManager service, whose load,
 * expand and error replies come back as local broadcasts to PlaylistManagerReceiver and replace
 * the playlist field. Playback commands leave as startService intents carrying action strings
 * taken from the bound AudioService, and state, position and title changes return through
 * AudioServiceReceiver to update the seek bar, title, time labels and play/pause buttons. onStart
 * binds both services and registers the receivers, and onStop unbinds and unregisters them, so
 * most handlers must cope with a null audioService or audioCacheService. Shuffle and repeat modes
 * are written to shared preferences and read back from there before the playlist's or the
 * service's values are consulted.
 */
package com.mivorio.dev452380.app450696;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio58837 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Runs off the main thread to bring each playlist item's cache record in line with the files
     * on disk and, when AudioService is bound, with the track it is playing. It returns a boxed
     * boolean that says whether any record changed. The activity field is read without a null
     * check, so it must be set before execute; onStop cancels the task, and the loops check
     * isCancelled between items.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Void, Object> {

        Audio58837 activity;

        @Override
        protected final Object doInBackground(Object [] params)
        {
            // Set whenever a cache status is rewritten; onPostExecute redraws the list only when
            // it ends up true.
            boolean fChanged = false;

            // Both the playlist and the bound cache service are needed; with only a playlist the
            // task changes nothing and reports false.
            if (null != activity.playlist && null != activity.audioCacheService) {
                final boolean fIsEnabled = CachePreferences.isCachingEnabled();
                final boolean fAutoQueue = CachePreferences.isAutoDownloadEnabled();

                // With AudioService bound, the pass also keeps playback statuses right; the else
                // branch below only reconciles files.
                if (null != activity.audioService) {
                    final boolean currentTrackPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // pinnedItem is the service's current item only when the service holds this
                    // same playlist; otherwise AudioItem.empty() is compared against, and because
                    // currentTrackPlaying is then false the pinning branch below is skipped
                    // anyway.
                    final AudioItem pinnedItem = currentTrackPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Now go through each item in the playlist
                    final int nCount = activity.playlist.size();
                    // Stops between items once cancelled, so onStop cuts a long pass short; items
                    // already processed keep their updates.
                    for (int iPass = 0; iPass < nCount && !isCancelled(); iPass++) {
                        final AudioItem item = activity.playlist.getItem(iPass);
                        if (null != item) {
                            final String strUri = item.uri;
                            final boolean fIsPinnedItem = item.isSameTrack(pinnedItem);

                            if (activity.audioCacheService.isCached(strUri)) {
                                final CacheItem ci = activity.audioCacheService.getCacheItem(strUri);
                                // Pinned records are kept only while caching is enabled and their
                                // file still exists; otherwise setCached(false) drops them.
                                // Unpinned DOWNLOADED records are marked cached again when the
                                // file exists or reset to NONE when it is gone, and either way
                                // count as a change. Example: a downloaded track whose file was
                                // deleted ends as NONE with fChanged true.
                                if (ci.pinned) {
                                    // Does this item still have a cache file?
                                    if (!(fIsEnabled && activity.hasCacheFile(ci.fileName))) {
                                        activity.audioCacheService.setCached(strUri, false);
                                        fChanged = true;
                                    }
                                } else if (CacheItem.CacheState.DOWNLOADED == ci.state) {
                                    // Make sure it still exists
                                    if (fIsEnabled && activity.hasCacheFile(ci.fileName)) {
                                        activity.audioCacheService.setCached(strUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(strUri, CacheItem.CacheState.NONE);
                                    }
                                    fChanged = true;
                                }
                                // state comes from ci as fetched above. A QUEUED record starts a
                                // download only when auto-download is on and the item is
                                // downloadable and not a live stream. A PLAYING or STREAMING
                                // record that is not this playlist's current service track is
                                // reset to STOPPED, clearing a status left from earlier playback.
                                final CacheItem.CacheState state = ci.state;
                                if (fAutoQueue && state == CacheItem.CacheState.QUEUED) {
                                    // Download and cache it
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!currentTrackPlaying || !fIsPinnedItem)) {
                                    activity.audioCacheService.setStatus(strUri, CacheItem.CacheState.STOPPED);
                                    fChanged = true;
                                }
                            }

                            // Keep the one we're playing or streaming pinned
                            if (currentTrackPlaying && fIsPinnedItem) {
                                // Runs for the pinned track even when it has no cache record yet,
                                // marking it STREAMING, PLAYING or PAUSED to match the service; a
                                // stopped service leaves its status as it was.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(strUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(strUri, CacheItem.CacheState.PLAYING);
                                    }
                                    fChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(strUri, CacheItem.CacheState.PAUSED);
                                    fChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without AudioService only the file checks run. The continue statements skip
                    // the change flag when a pinned file is still present or a record is not
                    // DOWNLOADED, so an unchanged playlist returns false and no redraw follows.
                    final int nCount = activity.playlist.size();
                    for (int iPass = 0; iPass < nCount && !isCancelled(); iPass++) {
                        final AudioItem item = activity.playlist.getItem(iPass);
                        if (null != item) {
                            final String strUri = item.uri;
                            if (activity.audioCacheService.isCached(strUri)) {
                                final CacheItem ci = activity.audioCacheService.getCacheItem(strUri);
                                if (ci.pinned) {
                                    if (fIsEnabled && activity.hasCacheFile(ci.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(strUri, false);
                                } else {
                                    if (CacheItem.CacheState.DOWNLOADED != ci.state) {
                                        continue;
                                    }
                                    if (fIsEnabled && activity.hasCacheFile(ci.fileName)) {
                                        activity.audioCacheService.setCached(strUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(strUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                fChanged = true;
                            }
                        }
                    }
                }

            } else if (null != activity.playlist) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return fChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object aResult)
        {
            // doInBackground returns the boxed fChanged, so this cast and its unboxing hold for
            // every completed run.
            final Boolean fChanged = (Boolean)aResult;

            // A cancelled task or a missing list view skips the redraw.
            if (!isCancelled() && fChanged && null != activity.recyclerView) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

	/**
	 * Builds the text shared for one item. With a title, artist, album and year are appended in
	 * parentheses, joined by commas in that order, and any missing part is left out; the item's
	 * URI follows after a space when it has a shareable link. Example: title Song, artist A, no
	 * album, year 2001 gives Song (A, 2001). Without a title the URI alone is used. A null item,
	 * or one with neither title nor URI, gives an empty string.
	 */
	private String describeItem(final AudioItem aItem)
	{
		String strNowPlaying = "";

		if (null != aItem) {
			String strTitle = aItem.title;
			if (null != strTitle && strTitle.length() > 0) {
				final String strArtist = aItem.artist;
				final String strAlbum = aItem.album;
				final String strYear = aItem.year;

				final boolean fHasArtist = null != strArtist && strArtist.length() > 0;
				final boolean fHasAlbum = null != strAlbum && strAlbum.length() > 0;
				final boolean fHasYear = null != strYear && strYear.length() > 0;

				if (fHasArtist || fHasAlbum || fHasYear) {
					strTitle += " (";
					if (fHasArtist) {
						strTitle += strArtist;
						if (fHasAlbum) {
							strTitle += ", " + strAlbum;
						}
						if (fHasYear) {
							strTitle += ", " + strYear;
						}
					} else if (fHasAlbum) {
						strTitle += strAlbum;
						if (fHasYear) {
							strTitle += ", " + strYear;
						}
					} else if (fHasYear) {
						strTitle += strYear;
					}
					strTitle += ")";
				}
				strNowPlaying = strTitle;

				if (aItem.hasShareableLink()) {
					if (strNowPlaying.length() > 0) {
						strNowPlaying += " ";
					}
					strNowPlaying += aItem.uri;
				}

			} else {
				strTitle = aItem.uri;
				if (null != strTitle && strTitle.length() > 0) {
					strNowPlaying = aItem.uri;
				}
			}
		}

		// Formatted through listening_to only when something was found, so callers testing for
		// length 0 fall back to the app name.
		strNowPlaying = strNowPlaying.length() > 0 ? getString(R.string.listening_to, strNowPlaying) : strNowPlaying;

		return strNowPlaying;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
        {
		}
	}

	/**
	 * Registered with the local broadcast manager in onStart and removed in onStop, so it updates
	 * the screen only while the activity is started. Every broadcast is dropped unless the bound
	 * service is playing this activity's playlist, which keeps playback of another playlist from
	 * changing these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
        {
			final String action = intent.getAction();

			// Ignore broadcasts for other playlists
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev452380.app450696.broadcast.STATE_CHANGED".equals(action)) {
				String strState = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.STATE");

				intent.getIntExtra("com.mivorio.dev452380.app450696.extra.PLAYER_TYPE", 0);

				// valueOf throws when the STATE extra is absent or names no PlaybackState
				// constant, so every STATE_CHANGED broadcast must carry a valid name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
				switch (state) {
					// Preparing marks a new track starting: the title comes from the service, the
					// pause button shows, blinking stops and the position resets to 0:00.
					case Preparing: {
						if (null != audioService) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						stopTitleBlink();

						if (null != seekBar) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						break;
					}

					case Stopped: {
						// seekBar is cleared in onStop, so it is looked up again here before being
						// reset.
						if (null == seekBar) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						stopTitleBlink();

						// The title is blanked unless it already shows the no-track text, which is
						// kept as it is.
						if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					}

					case Playing: {
						// refreshPlayerControls reloads duration, position and title from the
						// service and, while playing, schedules progressUpdater for the
						// once-a-second position updates.
						refreshPlayerControls();

						updatePlayPauseButtons(true);

						stopTitleBlink();

						break;
					}

					case Paused: {
						// The current time blinks only while paused.
						updatePlayPauseButtons(false);
						// titleBlinker flips the current time's visibility on each tick; the
						// Preparing, Stopped and Playing cases end it through stopTitleBlink.
						if (null != titleBlinker) {
							titleBlinker.start();
						}

						break;
					}

					default:
						break;
				}

				// Each state change redraws the whole list so rows can show the new playback
				// state; recyclerView is taken as set, since onCreate assigns it.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev452380.app450696.broadcast.POSITION_CHANGED".equals(action)) {
				if (null != seekBar) {
					// The position uses the same unit as the seek bar's maximum, which
					// refreshPlayerControls sets from getDuration, and TimeFormat turns it into
					// the label text.
					final int iPosition = intent.getIntExtra("com.mivorio.dev452380.app450696.extra.SEEK_POSITION", 0);
					seekBar.setProgress(iPosition);
					setCurrentTimeText(TimeFormat.format(iPosition));
				}

			} else if ("com.mivorio.dev452380.app450696.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String strNowPlaying = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no-track string. When the service is stopped
				// and the title shows something other than that string, the title is blanked
				// instead, matching the Stopped case above.
				if (null == strNowPlaying || 0 == strNowPlaying.length()) {
					strNowPlaying = getString(R.string.no_track);
				} else if (null != audioService && AudioService.PlaybackState.Stopped == audioService.getPlaybackState()
						&& null != statusText && !statusText.equals(getString(R.string.no_track))) {
					strNowPlaying = "";
				}

				setTrackTitle(strNowPlaying);

			} else if ("com.mivorio.dev452380.app450696.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev452380.app450696.broadcast.ERROR".equals(action)) {
				// There was an error
				final String strError = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.ERROR_MESSAGE");
				// The error message replaces the track title and, through setTrackTitle, becomes
				// statusText, so it is saved and restored with the activity state.
				if (null != strError) {
					setTrackTitle(strError);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev452380.app450696.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev452380.app450696.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles replies from the playlist manager service to the LOAD, EXPAND and SAVE requests this
	 * activity starts. Loaded and expanded playlists replace the playlist field, keep the
	 * activity's shuffle and repeat modes and are handed to the audio service; PLAYLIST_NOT_LOADED
	 * falls back to expansion, and an expansion error only hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String strAction = intent.getAction();
			if ("com.mivorio.dev452380.app450696.Audio58837.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(strAction)) {
				// Computed before the field is replaced: here playlist is still the old field,
				// since the local declared below shadows it. The service is refreshed only when it
				// has no playlist or holds the one being replaced, so playback of another playlist
				// is left alone.
				boolean fNeedRefreshService = null != audioService && ((null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist)));

				// Modes are read before the swap because getRepeatMode and getShuffleMode can fall
				// back to the current playlist; the loaded playlist then takes the activity's
				// modes rather than those it was saved with.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager passes the playlist through a static holder rather than the intent;
				// when it is null the current playlist stays.
				Playlist playlist = Audio58837_PlaylistManager.getLoadedPlaylist();
				if (null != playlist) {
					Audio58837.this.playlist = playlist;
					Audio58837.this.playlist.repeatMode = repeatMode;
					Audio58837.this.playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(Audio58837.this.playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is saved again here; the expanded branch below does not
					// save, because startPlaylistExpand already asks the manager to save after
					// expanding.
					savePlaylist();

					if (fNeedRefreshService) {
						audioService.setPlaylist(Audio58837.this.playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerControls();

					// A paused track of this playlist resumes blinking, as the Paused state
					// broadcast would have started it.
					if (null != audioService && isPlayingCurrentPlaylist() && AudioService.PlaybackState.Paused == audioService.getPlaybackState()) {
						if (null != titleBlinker) {
							titleBlinker.start();
						}
					}
				}

			} else if ("com.mivorio.dev452380.app450696.Audio58837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(strAction)) {
				// No usable saved playlist came back, so it is rebuilt from the resource arrays by
				// expansion; that reply arrives as PLAYLIST_EXPANDED or ERROR.
				startPlaylistExpand();
			} else if ("com.mivorio.dev452380.app450696.Audio58837.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(strAction)) {
				boolean fNeedRefreshService = null != audioService && ((null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist)));

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio58837_PlaylistManager.getLoadedPlaylist();
				if (null != playlist) {
					Audio58837.this.playlist = playlist;
					Audio58837.this.playlist.repeatMode = repeatMode;
					Audio58837.this.playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(Audio58837.this.playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (fNeedRefreshService) {
						audioService.setPlaylist(Audio58837.this.playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner started by startPlaylistExpand is hidden whether or not a playlist
				// came back.
				hideRefreshSpinner();
			} else if ("com.mivorio.dev452380.app450696.Audio58837.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(strAction)) {
			} else if ("com.mivorio.dev452380.app450696.Audio58837.PlaylistManager.broadcast.ERROR".equals(strAction)) {
				final String strStatus = intent.getStringExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.STATUS");
				if (null != strStatus) {
					// valueOf throws for a status name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING has an effect here, hiding the spinner of a failed refresh.
					final PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the current track and player state
	 * from the playlist the service already holds.
	 */
	private void syncWithServicePlaylist(final Playlist aPlaylist)
	{
		// Needs both a bound service and a playlist, otherwise nothing is handed over. When the
		// service's playlist is neither equal to the activity's field nor the same playlist as
		// aPlaylist, the method returns without replacing it, so playback of another playlist
		// continues untouched.
		if (null != audioService && null != aPlaylist) {
			final Playlist playlistFromService = audioService.getPlaylist();
			if (null != playlistFromService) {
				Playlist.prepare();
				// isEqualTo compares against the field, not aPlaylist. When the service already
				// holds the activity's current playlist, the current index is left alone and only
				// the player state is copied.
				if (!playlistFromService.isEqualTo(playlist)) {
					if (!playlistFromService.isSamePlaylist(aPlaylist)) {
						return;
					}
					// Update the current track - either the one from the service or based on its current track's item
					int iCurrent = playlistFromService.getCurrentIndex();
					// The service's current index is kept when the item there still matches the
					// service's current item; otherwise that item is searched for in aPlaylist,
					// first as an item and then by URI, and a null item gives -1. Example: the
					// service was on index 3, but after a refresh that track sits at index 5, so
					// indexOf finds 5.
					if (-1 == iCurrent || !AudioItem.areSame(playlistFromService.getItem(iCurrent), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (null != item) {
							iCurrent = aPlaylist.indexOf(item);
							if (-1 == iCurrent) {
								iCurrent = aPlaylist.indexOf(item.uri);
							}
						} else {
							iCurrent = -1;
						}
					}
					// An index of -1 or one past the end leaves aPlaylist's current index
					// unchanged.
					if (aPlaylist.isValidIndex(iCurrent)) {
						aPlaylist.setCurrentIndex(iCurrent);
					}
				}
				// The player state is copied so the list can show the track as playing or paused.
				aPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached when the service had no playlist, or after the carry-over above; startIndex
			// is reset each time the service gets a playlist here, as in the other places that
			// call setPlaylist.
			audioService.setPlaylist(aPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * True only when the bound service is playing this activity's playlist; a null service or
	 * playlist gives false, and most control updates and commands depend on this check.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Used by CacheRefreshTask. False without a bound cache service or for a null or empty name;
	 * otherwise it checks whether a file exists at the path the cache service gives for that name.
	 */
	boolean hasCacheFile(final String astrFileName)
	{
		return null != audioCacheService && null != astrFileName && astrFileName.length() > 0
				&& new File(audioCacheService.getCachePath(astrFileName)).exists();
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays. The expander
	 * carries only the key, type, modes and owner class; the manager receives it through
	 * setLoadedPlaylist and the array resource IDs through the intent, so the holder is set before
	 * startService. The reply reaches PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
	 */
	private void startPlaylistExpand()
	{
		final Intent intent = new Intent("com.mivorio.dev452380.app450696.Audio58837.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio58837_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.key = PLAYLIST_NAME;
		expander.type = Playlist.PlaylistType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio58837_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILES_RES_ID", R.array.Audio58837_track_files);
		intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio58837_track_titles);
		intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio58837_track_descriptions);
		intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio58837_track_types);
		intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// With this flag the manager saves the expanded playlist itself, which is why the
		// PLAYLIST_EXPANDED branch does not call savePlaylist.
		intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// If the options menu does not exist yet, this only sets startProgressWhenReady, and
		// onCreateOptionsMenu starts the spinner later.
		showRefreshSpinner();
	}

	/**
	 * Sets up the views, restores saved state, and then either starts a playlist load, builds a
	 * fixed playlist at once, or waits for a request already running. Services are not bound here;
	 * onStart binds them, so audioService is still null throughout this method.
	 */
	@Override
	public void onCreate(final Bundle apState)
	{
		super.onCreate(apState);

		// Assigned first because onStart uses it to register the receivers and onStop to
		// unregister them.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio58837_activity_title);

		// The control bar is inflated before the button lookups below, since the buttons live in
		// the music_controls layout. With an inflated ID of NO_ID, the inflated view keeps the ID
		// set in its own layout.
		final ViewStub vsAudioControls = (ViewStub)findViewById(R.id.music_controls);
		if (null != vsAudioControls) {
			vsAudioControls.setLayoutResource(R.layout.music_controls);
			vsAudioControls.setInflatedId(View.NO_ID);
			final View view = vsAudioControls.inflate();
			if (null == view) {
				vsAudioControls.setVisibility(View.GONE);
			}
		}

		if (null == playButton) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton btnPrev = (ImageButton)findViewById(R.id.prev);
		if (null != btnPrev) {
			btnPrev.setOnClickListener(this);
		}
		ImageButton btnNext = (ImageButton)findViewById(R.id.next);
		if (null != btnNext) {
			btnNext.setOnClickListener(this);
		}
		ImageButton btnShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (null != btnShuffle) {
			btnShuffle.setOnClickListener(this);
		}
		ImageButton btnRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (null != btnRepeat) {
			btnRepeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// recyclerView is used without a null check here and in several handlers, so audio_main
		// must contain R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (-1 == appNameIndex) {
			appNameIndex = AppHelper.getAppNameIndex(this);
		}

		boolean fNeedUpdate = false;
		// fNeedUpdate becomes true when the track info dialog was showing or a metadata lookup was
		// pending; below it makes the playlist request allow no age.
		if (null != apState) {
			fNeedUpdate = apState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = fNeedUpdate;
			lastBadHtml = apState.getString(BUNDLE_KEY_LAST_BAD_HTML);
			pendingItem = (AudioItem)apState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
			if (null != pendingItem) {
				fNeedUpdate = true;
			}
			trackInfoTitle = apState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = apState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = apState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
			trackInfoYear = apState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = apState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = apState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = apState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);

			// The restored status text, which may be an error message, is put back into the title
			// view.
			statusText = apState.getString(BUNDLE_KEY_STATUS_TEXT);
			if (null != statusText) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = apState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_READY);
			needRefreshAction = apState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
			playlistExpandable = apState.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
		}

		final Intent intent = getIntent();
		if (null != intent) {
			// After a recreation the request still pending comes from the saved state.
			autoPlayTrack = null == apState ? intent.getIntExtra("AutoPlayTrack", -1)
					: apState.getInt("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// pendingRefresh starts false; refreshPlaylistView and onServiceConnected start track 0
		// only when it is true.
		pendingRefresh = false;

		// A new request is made only when the manager is not already loading or expanding;
		// otherwise this instance just reflects the running request, so a recreation does not
		// start a second one.
		if (!Audio58837_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio58837_track_types, R.array.Audio58837_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Accept a playlist up to a day old unless track info is being shown or fetched
				final long lngExpiryAge = !showingTrackInfo && !fNeedUpdate ?
						24 * 60 * 60 * 1000L : 0L;
				// 24 * 60 * 60 * 1000 is 86,400,000 milliseconds; with track info involved 0 is
				// passed instead. The reply reaches PlaylistManagerReceiver as PLAYLIST_LOADED or
				// PLAYLIST_NOT_LOADED.
				loadPlaylistWithMaxAge(lngExpiryAge);
			} else {
				// Create it synchronously since it's not expandable
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = PLAYLIST_NAME;
				// setResources fills the expander from the four parallel resource arrays and
				// returns the expander to keep using. The result is shown at once with no manager
				// round trip, and since playlistExpandable is false, onStop and onRestart neither
				// save nor reload it.
				expander = expander.setResources(this, R.array.Audio58837_track_files, R.array.Audio58837_track_titles, R.array.Audio58837_track_descriptions, R.array.Audio58837_track_types);
				expander.type = Playlist.PlaylistType.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start the flags are computed here; after a recreation they come from the
			// saved state read above.
			if (null == apState) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio58837_track_types, R.array.Audio58837_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If the playlist is being expanded now then start the throbber
			if (Audio58837_PlaylistManager.isExpanding(this)) {
				// A load in progress shows no spinner; only an expansion does.
				showRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Binds the current playlist to the list, creating the adapter on first use and swapping its
	 * playlist after that, then scrolls back to the saved position. With a bound service it may
	 * start playback: a pending autoPlayTrack is played and then cleared, otherwise track 0 plays
	 * only when pendingRefresh is set. Without a service, autoPlayTrack is kept for
	 * onServiceConnected.
	 */
	private void refreshPlaylistView()
	{
		if (null == recyclerView) {
			return;
		}

		if (null == recyclerView.getAdapter()) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio58837));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (null != playlist && null != audioService) {
			if (autoPlayTrack >= 0) {
				final boolean fMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				// Parsed as stopped, or paused on a different playlist. Example: a service paused
				// on this same playlist is not restarted, while one paused on another playlist
				// switches to this one.
				if (audioService.isStopped() || audioService.isPaused() && !fMatches) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!pendingRefresh) {
					return;
				}
				final boolean fMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !fMatches) {
					playTrackAt(0);
				}
			}
			pendingRefresh = false;
		}
	}

	/**
	 * Colors the player controls. A mainAccent of -1 takes the text color of the toolbar theme;
	 * when no toolbar theme attribute is found, accentColor keeps its previous value. Play, pause,
	 * previous, next and the time and title labels use accentColor, while the shuffle and repeat
	 * indicators use iconTint, the accent blended with the theme style when one is found.
	 */
	private void applyThemeColors(int mainAccent)
    {
		if (-1 == mainAccent) {
			final int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (0 != themeAttr) {
				mainAccent = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeAttr));
				this.accentColor = mainAccent;
			}
		} else {
			this.accentColor = mainAccent;
		}

		// Now check to see if it should be blended first
		this.iconTint = accentColor;
		final int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (0 != themeAttr) {
			this.iconTint = ThemeUtils.blendColor(ThemeUtils.getThemeStyle(this, themeAttr), accentColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (null != imageView) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (null != imageView) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (null != textView) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (null != textView) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (null != imageView) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (null != imageView) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (null != imageView) {
			imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (null != imageView) {
			imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (null != textView) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Last swatch applied as the control bar background; swatches of -1 are not stored.
	 */
	private int toolbarSwatch;

	/**
	 * Called when the toolbar colors are known. A swatch of -1 leaves the background as it is; the
	 * content color still recolors the controls, and a content color of -1 again falls back to the
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int contentColor)
    {
		if (-1 != swatchColor) {
			toolbarSwatch = swatchColor;
			final LinearLayout llMusicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (null != llMusicControls) {
				llMusicControls.setBackgroundColor(toolbarSwatch);
			}
		}

		applyThemeColors(contentColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
    {
		return false;
	}

	/**
	 * Saves everything onCreate restores. The info dialog's scroll offset is read from the live
	 * view only while the dialog is showing; otherwise the last stored trackInfoScrollY is
	 * written. The AutoPlayTrack key matches the one onCreate reads, so an autoplay request not
	 * yet served survives a recreation.
	 */
	@Override
	public void onSaveInstanceState(final Bundle apState)
    {
		super.onSaveInstanceState(apState);

		if (null != pendingItem) {
			apState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, pendingItem);
		}
		apState.putString(BUNDLE_KEY_LAST_BAD_HTML, lastBadHtml);
		apState.putInt("AutoPlayTrack", autoPlayTrack);
		apState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && null != trackInfoView) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView) {
				trackInfoScrollY = scrollView.getScrollY();
				apState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		apState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
		apState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		apState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		apState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
		apState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		apState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		apState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		apState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
		apState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		apState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected String getActivityTitleForAnalytics()
    {
		return getString(R.string.Audio58837_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the text is still saved
	 * with the state and compared against the no-track string elsewhere.
	 */
	private void setTrackTitle(final String astrTitle)
    {
		statusText = astrTitle;

		if (null == trackTitleView) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (null != trackTitleView) {
			trackTitleView.setText(astrTitle);
		}
	}
	/**
	 * Last text given to the title view; several handlers test it against the no-track string
	 * before overwriting the title.
	 */
	private String statusText;

	/**
	 * Gives audio_event: the lowercased activity type followed by _event.
	 */
	private static String getAnalyticsEventName() { return "Audio".toLowerCase() + "_event"; }

	/**
	 * When both buttons exist, exactly one is visible. Pause shows only when the caller reports
	 * playing and the service is playing this playlist. Example: with another playlist playing,
	 * this screen still shows the play button.
	 */
	private void updatePlayPauseButtons(final boolean afTrackIsPlaying)
    {
		final boolean fShowPause = afTrackIsPlaying && isPlayingCurrentPlaylist();
		if (null == playButton) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null != playButton) {
			if (fShowPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (fShowPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks the label up once and keeps it; setTotalTimeText works the same way, and a layout
	 * without the view makes either a no-op.
	 */
	private void setCurrentTimeText(final String astrText)
    {
		if (null == currentTimeView) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(astrText);
		}
	}

	private void setTotalTimeText(final String astrText)
    {
		if (null == totalTimeView) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (null != totalTimeView) {
			totalTimeView.setText(astrText);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void setContentView()
    {
		setContentView(R.layout.audio_main);
    }

	@Override
	public void onDelayedAdLoad()
    {
		super.onDelayedAdLoad();

        // Show the ad in your content ad layout
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isParentReachable()
    {
		return navigationHelper.isValid(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	public String[] getParentClassNamesArray()
    {
		return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The share item is kept and pinned to the action bar when shareInMenu is set, and removed
	 * otherwise. The refresh item is kept only when needRefreshAction is set; refreshMenuItem
	 * holds it so showRefreshSpinner and hideRefreshSpinner can expand or collapse its action
	 * view, and a spinner requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (null != item) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != item) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The progress dialog starts the lookup for pendingItem while it is being shown. A live stream
	 * uses MetadataTask unless its URI equals lastBadHtml, in which case the info dialog opens
	 * with empty stream details; an asset uses AssetInfoTask on a file descriptor, and anything
	 * else uses FileInfoTask on its URI. The listener objects passed to the tasks end by opening
	 * the info dialog.
	 */
	@Override
	protected void onPrepareDialog(final int anId, final Dialog aDialog)
	{
		super.onPrepareDialog(anId, aDialog);

		if (DIALOG_ID_METADATA == anId) {
			updateTrackInfoDisplay();
		} else if (DIALOG_ID_GET_METADATA == anId) {
			final AudioItem item = pendingItem;
			if (null != item) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						final MetadataTask task = new MetadataTask(new AudioTrackListener(this, item));
						metadataTask = task;
						task.execute(item.uri);
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				pendingItem = item;
				final AudioInfoCallback callback = new AudioInfoCallback(this, item);
				if (item.isAsset()) {
					final AssetInfoTask task = new AssetInfoTask(callback);
					metadataTask = task;
					try {
						final String strFile = item.uri;
						final String strFolder = playlist.folder;
						// The asset path joins the playlist folder and the item URI. Example:
						// folder tracks and URI a.mp3 give tracks/a.mp3; a null or empty folder
						// gives a.mp3 alone. playlist is dereferenced here, so it must be set.
						final String strPath = null != strFolder && !"".equals(strFolder) ? strFolder + "/" + strFile : strFile;
						task.execute(getAssets().openFd(strPath));
					} catch (IOException x) {
						x.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						// If the asset cannot be opened, the lookup state is cleared and the info
						// dialog is posted with whatever the item itself holds.
						if (null != handler) {
							handler.post(new AudioTrackDialogRunnable(this, item));
						}
					}
					return;
				}
				final FileInfoTask task = new FileInfoTask(callback);
				metadataTask = task;
				task.execute(item.uri);
				return;
			}
			// Without a pending item there is nothing to look up, so the progress dialog is
			// removed and an error toast shown, posted to run after this callback returns.
			if (null != handler) {
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Ends a lookup by showing its result. The lookup state is cleared at once, while the dialog
	 * work is posted to the handler so it runs on the thread that created the handler, after the
	 * current callback returns. Stream details are compared with ShoutcastInfo.empty() by
	 * identity, so only that object, or null, counts as having no details.
	 */
	void showTrackInfo(final AudioItem aItem, final ShoutcastInfo apShoutcast)
    {
		metadataTask = null;
		pendingItem = null;

		if (null != handler) {
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_ID_GET_METADATA);

					final ShoutcastInfo shoutcastInfo = apShoutcast;

					String strShoutcast;

					if (null == shoutcastInfo || shoutcastInfo == ShoutcastInfo.empty()) {
						trackInfoTitle = aItem.title;
						strShoutcast = "";

					} else {
						// With stream details, the song title is added to the track title after a
						// blank line, and the status, listener counts, peak, maximum and bitrate
						// each get their own line in the stream section.
						final String strSeparator = System.getProperty("line.separator");
						String strName = shoutcastInfo.getSongTitle();
						if (strName.length() > 0) {
							trackInfoTitle = aItem.title + strSeparator + strSeparator + strName;
						} else {
							trackInfoTitle = aItem.title;
						}
						String strStatus = getString((0 != shoutcastInfo.online) ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						String strDesc = getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
						String strPeak = getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
						String strMax = getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
						String strBitrate = getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);

						strShoutcast = strStatus
								+ strSeparator
								+ strDesc
								+ strSeparator
								+ strPeak
								+ strSeparator
								+ strMax
								+ strSeparator
								+ strBitrate;
					}
					trackInfoShoutcast = strShoutcast;

					// Artist, album and year are cleared on this path, so updateTrackInfoDisplay
					// hides those three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = aItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_ID_METADATA);
					isNewBadHtml(aItem.uri);
				}
			});
		}
	}

	/**
	 * State of the track info dialog, kept across recreation by onSaveInstanceState and onCreate
	 * so the dialog can be rebuilt with the same text and scroll position.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	View trackInfoView;
	int trackInfoScrollY;
	volatile String lastBadHtml;
	TrackInfoTask metadataTask;
	AudioItem pendingItem;

	/**
	 * Forgets the running lookup and its item without cancelling the task.
	 */
	void stopTrackInfoLookup()
	{
		metadataTask = null;
		pendingItem = null;
	}

	// Fills the track info view from the fields; onPrepareDialog calls it when dialog 2 is shown.
	void updateTrackInfoDisplay()
	{
		// Does nothing unless the dialog is showing and onCreateDialog has inflated its view. Each
		// of the artist, album, year, stream and description sections shows its heading, divider
		// and text only when its value is non-empty, and hides all three otherwise; the title
		// falls back to the no-title string.
		if (showingTrackInfo && null != trackInfoView) {
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (null != textView) {
				final CharSequence trackTitle = null != trackInfoTitle && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title);
				textView.setText(trackTitle);
			}
			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			TextView itemView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
				if (null != headingView) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (null != lineView) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (null != itemView) {
					itemView.setText(trackInfoArtist);
					itemView.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != headingView) {
					headingView.setVisibility(View.GONE);
				}
				if (null != lineView) {
					lineView.setVisibility(View.GONE);
				}
				if (null != itemView) {
					itemView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			itemView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
				if (null != headingView) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (null != lineView) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (null != itemView) {
					itemView.setText(trackInfoAlbum);
					itemView.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != headingView) {
					headingView.setVisibility(View.GONE);
				}
				if (null != lineView) {
					lineView.setVisibility(View.GONE);
				}
				if (null != itemView) {
					itemView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			itemView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (null != trackInfoYear && trackInfoYear.length() > 0) {
				if (null != headingView) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (null != lineView) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (null != itemView) {
					itemView.setText(trackInfoYear);
					itemView.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != headingView) {
					headingView.setVisibility(View.GONE);
				}
				if (null != lineView) {
					lineView.setVisibility(View.GONE);
				}
				if (null != itemView) {
					itemView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			itemView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
				if (null != headingView) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (null != lineView) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (null != itemView) {
					itemView.setText(trackInfoShoutcast);
					itemView.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != headingView) {
					headingView.setVisibility(View.GONE);
				}
				if (null != lineView) {
					lineView.setVisibility(View.GONE);
				}
				if (null != itemView) {
					itemView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			itemView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
				if (null != headingView) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (null != lineView) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (null != itemView) {
					itemView.setText(trackInfoDescription);
					itemView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					// The saved scroll offset is applied only when there is a description to
					// scroll.
					if (null != scrollView) {
						// Wait until the ScrollView is laid out before scrolling it
						scrollView.post(new Runnable()
                            {
							@Override
							public void run()
                                {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (null != headingView) {
					headingView.setVisibility(View.GONE);
				}
				if (null != lineView) {
					lineView.setVisibility(View.GONE);
				}
				if (null != itemView) {
					itemView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Resets the info dialog's scroll offset so the next display starts at the top.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * True for any non-null URI other than lastBadHtml, so a null lastBadHtml makes every non-null
	 * URI new, and a null URI is never new.
	 */
	private boolean isNewBadHtml(final String astrUri)
    {
		return null != astrUri && !(astrUri.equals(lastBadHtml));
	}

	/**
	 * Returns true for handled items, and the result is ORed with the base class result, so an
	 * item reported as false here is still offered to the base class. The shuffle items set the
	 * mode but report false, as do the repeat items when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem aItem)
    {
		boolean fResult;

		switch (aItem.getItemId()) {
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				fResult = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before the list is replaced by the refreshed
				// playlist.
				savePlaylistPosition();

				startPlaylistExpand();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				fResult = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					fResult = true;
				} else {
					fResult = false;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					fResult = true;
				} else {
					fResult = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					fResult = true;
				} else {
					fResult = false;
				}
				break;
			}
			case R.id.share: {
				String strNowPlaying = "";
				// When the service has a track, its now-playing text is used unless it is empty or
				// the no-track string, and the track's link is appended when shareable. Otherwise
				// the playlist's current item goes through describeItem. If both give nothing, the
				// app name is shared in the listening_to text.
				if (null != audioService && audioService.hasTrack()) {
					String strTitle = audioService.getNowPlayingText();
					if (null != strTitle && strTitle.length() > 0
							&& !(strTitle.equals(getString(R.string.no_track)))) {
						strNowPlaying = getString(R.string.listening_to, strTitle);
					}
					final AudioItem audioItem = audioService.getCurrentItem();
					if (null != audioItem && audioItem.hasShareableLink()) {
						if (strNowPlaying.length() > 0) {
							strNowPlaying += " ";
						}
						strNowPlaying += audioItem.uri;
					}
				} else if (null != playlist && -1 != playlist.getCurrentIndex()) {
					strNowPlaying = describeItem(playlist.getCurrentItem());
				}

				// If it's playable then use that info. Otherwise, default to the app description.
				String strText = strNowPlaying;
				if (strText.length() == 0) {
					strText = getString(R.string.listening_to, AppHelper.getAppName(this, appNameIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, strText);
				startActivity(intent);

				fResult = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				fResult = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				fResult = false;
				break;
			}
			case R.id.stop: {
				if (null != audioService) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				fResult = true;
				break;
			}
			default:
				fResult = false;
				break;
		}

		return fResult || super.onOptionsItemSelected(aItem);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu aMenu)
    {
		// Checks the submenu entries that match the stored modes: sequential maps to shuffle off
		// and any other mode to shuffle on; ONE_TRACK and ALL_TRACKS map to their repeat items,
		// anything else to repeat off.
		MenuItem item = aMenu.findItem(R.id.shuffle_mode);
		if (null != item) {
			final SubMenu submenu = item.getSubMenu();
			if (null != submenu) {
				final Playlist.ShuffleMode mode = getShuffleMode();
				final int iID = Playlist.ShuffleMode.SEQUENTIAL == mode ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(iID);
				if (null != item) {
					item.setChecked(true);
				}
			}
		}
		item = aMenu.findItem(R.id.repeat_mode);
		if (null != item) {
			final SubMenu submenu = item.getSubMenu();
			if (null != submenu) {
				int iID;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ONE_TRACK:
						iID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						iID = R.id.repeat_mode_all;
						break;
					default:
						iID = R.id.repeat_mode_off;
						break;
				}

				item = submenu.findItem(iID);
				if (null != item) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(aMenu);
	}

	/**
	 * Each entry's group ID selects the action and its item ID carries the playlist position,
	 * which onContextItemSelected reads back. Track info needs a non-null item, the ringtone entry
	 * also needs a phone radio, and the notification, alarm and share entries depend only on their
	 * enabled flags. Invalid positions get no entries.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, final int aiPosition)
    {
		if (null != playlist && playlist.isValidIndex(aiPosition)) {
			final AudioItem item = playlist.getItem(aiPosition);
			if (null != item) {
				menu.setHeaderTitle(item.title);
				menu.add(6, aiPosition, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneRadio()) {
				menu.add(1, aiPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, aiPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, aiPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, aiPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * A missing telephony manager counts as having a radio; only PHONE_TYPE_NONE, as on a device
	 * without telephony, gives false.
	 */
	private boolean hasPhoneRadio()
    {
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (null == telephonyManager || TelephonyManager.PHONE_TYPE_NONE != telephonyManager.getPhoneType());
	}

	@Override
	public boolean onContextItemSelected(final MenuItem aItem)
    {
		// The item ID is the playlist position set in onCreateItemContextMenu; -1 goes to the base
		// class.
		final int iPosition = aItem.getItemId();
		if (-1 == iPosition) {
			return super.onContextItemSelected(aItem);
		}

		final int iGroup = aItem.getGroupId();

		// Groups 1 to 3 set the track as ringtone, notification sound or alarm. When settings can
		// be written, the storage permission path runs at once; otherwise the user is first asked
		// to allow writing settings, and onActivityResult resumes from pendingRequestCode and
		// pendingPosition.
		switch (iGroup) {
			case 1: // ringtone
			{
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSION_REQUEST_WRITE_SETTINGS_FOR_RINGTONE, iPosition);
					} else {
						setWriteSettingsWithPermission(PERMISSION_REQUEST_WRITE_SETTINGS_FOR_RINGTONE, iPosition);
					}
				}
				break;
			}
			case 2: // notification
			{
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSION_REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION_SOUND, iPosition);
					} else {
						setWriteSettingsWithPermission(PERMISSION_REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION_SOUND, iPosition);
					}
				}
				break;
			}
			case 3: // alarm
			{
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSION_REQUEST_WRITE_SETTINGS_FOR_ALARM, iPosition);
					} else {
						setWriteSettingsWithPermission(PERMISSION_REQUEST_WRITE_SETTINGS_FOR_ALARM, iPosition);
					}
				}
				break;
			}
			case 4: // Share
			{
				if (shareEnabled) {
					// Shares describeItem's text, or the app name when the item describes to
					// nothing; a missing item or playlist shows an error toast instead.
					Intent intent = null;

					if (null != playlist) {
						AudioItem item = playlist.getItem(iPosition);
						if (null != item) {
							String strDescription = describeItem(item);
							if (0 == strDescription.length()) {
								strDescription = getString(R.string.listening_to, AppHelper.getAppName(this, appNameIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, strDescription);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (null != intent) {
						startActivity(intent);
					}
				}
				break;
			}
			case 6: // track info
			{
				if (null != playlist) {
					final AudioItem audioItem = playlist.getItem(iPosition);
					if (null != audioItem) {
						// pendingItem is set before showDialog because onPrepareDialog reads it to
						// choose and start the lookup.
						pendingItem = audioItem;
						showDialog(DIALOG_ID_GET_METADATA);
					}
				}
				break;
			}
			case 11: {
				if (null != playlist) {
					AudioItem item = playlist.getItem(iPosition);
					if (null != item && item.isDownloadable() && !item.type.isLiveStream()) {
						// Start it playing when it becomes available
						int requestCode = RequestCodes.next();
						// The autoplay intent carries the track index, playlist ID, manager prefix
						// and title, and nests a second PendingIntent that reloads the saved
						// playlist file.
						final Playlist queue = playlist;
						final String trackTitle = item.title;
						final Intent autoplay = new Intent("com.mivorio.dev452380.app450696.audio.action.PLAY", null, this, AudioService.class);
						autoplay.putExtra("com.mivorio.dev452380.app450696.extra.TRACK_INDEX", iPosition);
						autoplay.putExtra("com.mivorio.dev452380.app450696.extra.PLAYER_TYPE", 0);
						if (null != queue) {
							autoplay.putExtra("com.mivorio.dev452380.app450696.extra.PLAYLIST_ID", queue.id);
						}

						autoplay.putExtra("com.mivorio.dev452380.app450696.extra.PLAYLIST_MANAGER_PREFIX", Audio58837_PlaylistManager.getPrefix());

						if (null != trackTitle && !trackTitle.isEmpty()) {
							autoplay.putExtra("com.mivorio.dev452380.app450696.extra.TITLE", trackTitle);
						}

						// Create an intent for reloading the playlist after downloading this item completes
						final Intent loadIntent = Audio58837_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						autoplay.putExtra("com.mivorio.dev452380.app450696.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						// Two request codes from RequestCodes.next keep this
						// PendingIntent and the reload one apart. PendingIntents with the same
						// request code and an equal intent would be the same token.
						final PendingIntent intentAutoPlay = PendingIntent.getService(this, requestCode, autoplay, 0);

						if (null != intentAutoPlay) {
							// A bound cache service takes the download directly; otherwise the
							// same request is sent as a DOWNLOAD intent with the autoplay
							// PendingIntent attached, which also starts the service.
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, true, intentAutoPlay);
							} else {
								Intent intentCache = new Intent("com.mivorio.dev452380.app450696.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intentCache.putExtra("com.mivorio.dev452380.app450696.extra.FROM_URI", item.uri);
								intentCache.putExtra("com.mivorio.dev452380.app450696.extra.AUTOPLAY", true);
								intentCache.putExtra("com.mivorio.dev452380.app450696.extra.AUTOPLAY_INTENT", intentAutoPlay);
								startService(intentCache);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Group 12 downloads without autoplay, through the bound service or a DOWNLOAD intent;
			// live streams and items that are not downloadable are ignored.
			case 12: {
				if (null != playlist) {
					AudioItem item = playlist.getItem(iPosition);
					if (null != item && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent intentCache = new Intent("com.mivorio.dev452380.app450696.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intentCache.putExtra("com.mivorio.dev452380.app450696.extra.FROM_URI", item.uri);
							intentCache.putExtra("com.mivorio.dev452380.app450696.extra.AUTOPLAY", false);
							startService(intentCache);
						} else {
							audioCacheService.download(item.uri);
						}
					}
				}
				break;
			}
			case 13: {
				// Cancelling a download needs the bound cache service; without it the selection
				// does nothing.
				if (null != playlist && null != audioCacheService) {
					AudioItem item = playlist.getItem(iPosition);
					if (null != item) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			case 14: // Play
			case 15: // Start
			{
				playTrackAt(iPosition);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: {
				// Pause and stop apply only when this playlist is the service's and the chosen
				// position is playable; the intents carry no position, so they act on whatever the
				// service is playing.
				if (null != audioService &&
						null != playlist &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isPlayable(iPosition)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17: {
				if (null != audioService &&
						null != playlist &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isPlayable(iPosition)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 18: {
				// remove saved position
				if (null != audioService && null != playlist) {
					boolean fChanged = false;

					// For this playlist's playable track the player also seeks to the start; in
					// both branches the stored progress becomes 0, and the list redraws so the row
					// drops its saved position.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(iPosition)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(iPosition), 0);
						}
						fChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(iPosition), 0);
						fChanged = true;
					}

					if (fChanged) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Group 19 deletes the cached copy, directly or through a DELETE intent when the cache
			// service is not bound.
			case 19: {
				if (null != playlist) {
					AudioItem item = playlist.getItem(iPosition);
					if (null != item) {
						if (audioCacheService == null) {
							Intent intentCache = new Intent("com.mivorio.dev452380.app450696.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intentCache.putExtra("com.mivorio.dev452380.app450696.extra.FROM_URI", item.uri);
							startService(intentCache);
						} else {
							audioCacheService.deleteCache(item.uri);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(aItem);
			}
		}
		// Every handled group reports true, including those whose enabled flag blocked the action.
		return true;
	}

	/**
	 * Starts playback at a position. The playlist's current index is set first, then the item is
	 * read from the adapter, so the adapter must exist; with no item or no service nothing is
	 * sent. The service then gets this playlist and a PLAY intent with TRACK_INDEX.
	 */
	private void playTrackAt(final int aiPosition)
	{
		if (null != playlist) {
			playlist.setCurrentIndex(aiPosition);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null != adapter ? (AudioItem)adapter.getItem(aiPosition) : null;
		if (null != item && null != audioService) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev452380.app450696.extra.TRACK_INDEX", aiPosition);
			startService(intent);

			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			// If the connection is marked unbound, for instance after onServiceDisconnected, the
			// same play intent is used to bind again and onServiceConnected refreshes the
			// controls; otherwise they are refreshed now.
			if (!serviceBound) {
				bindingStarted = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerControls();
		}
	}

	@Override
	public void onItemClick(final int aiPosition)
    {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (aiPosition < 0) {
			return;
		}

		playTrackAt(aiPosition);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onResume()
    {
		super.onResume();
	}

    @Override
    protected void onRestart()
    {
        super.onRestart();

		// Only expandable playlists are reconsidered. A status of EXPANDED starts another
		// expansion; SAVED reloads with 86,400,000 ms, one day, as the maximum age; other statuses
		// keep the current playlist.
		if (playlistExpandable) {
			AdManager.refresh();

			final PlaylistStatus status = Audio58837_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
			}
		}
    }

	@Override
	protected void onUserLeaveHint()
    {
	}

	private boolean canWriteSettings()
    {
		// Before API 23 writing system settings needs no runtime grant, so the check passes.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so
	 * updateTrackInfoDisplay can fill it when onPrepareDialog runs; OK or cancel clears
	 * showingTrackInfo so a recreation does not reopen it. Cancelling the progress dialog cancels
	 * the running lookup and removes the dialog, so the next show builds it anew.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(final int anId)
    {
		Dialog dialog;
		switch (anId) {
			case DIALOG_ID_METADATA: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case DIALOG_ID_GET_METADATA: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (null != metadataTask) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_ID_GET_METADATA);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(anId);
				break;
			}
		}
		return dialog;
	}

	@Override
	public void onClick(final View v)
    {
		if (null != v) {
			switch (v.getId()) {
				// Play hands the whole playlist to the service and starts at the playlist's
				// current index, or 0 without a playlist.
				case R.id.play: {
					if (null != audioService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;

						final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.mivorio.dev452380.app450696.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev452380.app450696.extra.PLAYER_TYPE", 0);
						startService(intent);

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause: {
					if (null != audioService) {
						final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.stop: {
					if (null != audioService) {
						final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.prev: {
					// When the service plays this playlist, previous and next go out as rewind and
					// skip commands; otherwise the playlist's own current index moves and the list
					// redraws without starting playback.
					if (isPlayingCurrentPlaylist()) {
						final Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (null != playlist) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}

				case R.id.next: {
					if (isPlayingCurrentPlaylist()) {
						final Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (null != playlist) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}

				case R.id.indicator_shuffle: {
					// Toggle between shuffling or not on next track
					final Playlist.ShuffleMode shuffleMode = getShuffleMode();
					if (Playlist.ShuffleMode.SEQUENTIAL == shuffleMode) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}

				case R.id.indicator_repeat: {
					// Cycle through off, repeat one, repeat all
					final Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
						default:
							break;
					}
					break;
				}

				default:
					break;
			}
		}
	}

	/**
	 * Applies the shuffle mode to the activity's playlist and the service's, updates the icon and
	 * stores the mode name with commit, which writes before returning. Switching to SHUFFLE
	 * reshuffles the activity's playlist; the service's is reshuffled only when hasSameOrder
	 * reports a different order. A null or empty message shows no toast, which is how menu
	 * selections stay silent.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode aShuffleMode, final String astrMessage)
    {
		if (null != playlist) {
			playlist.shuffleMode = aShuffleMode;
			if (Playlist.ShuffleMode.SHUFFLE == aShuffleMode) {
				// Shuffle the current playlist
				playlist.shuffle();
			}
		}

		final Playlist playlistAudioService = null != audioService ? audioService.getPlaylist() : null;
		if (null != playlistAudioService) {
			playlistAudioService.shuffleMode = aShuffleMode;

			// Shuffle the service's playlist too unless it already includes the current one
			if (Playlist.ShuffleMode.SHUFFLE == aShuffleMode) {
				final boolean fMatches = null != playlist ? playlistAudioService.hasSameOrder(playlist) : false;
				if (!fMatches) {
					playlistAudioService.shuffle();
				}
			}
		}

		updateShuffleIcon(aShuffleMode);

		final SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(KEY_PLAYLIST_MODE, aShuffleMode.name());
				editor.commit();
			}
		}

		if (null != astrMessage && astrMessage.length() > 0) {
			showToast(astrMessage);
		}
	}

	/**
	 * Sets the mode on the service and the playlist, updates the icon and stores the name in
	 * preferences; menu selections pass null and show no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode aRepeatMode, final String astrMessage)
    {
		if (null != audioService) {
			audioService.setRepeatMode(aRepeatMode);
		}

		if (null != playlist) {
			playlist.repeatMode = aRepeatMode;
		}

		// Always update the icon, regardless of whether service is running or not
		updateRepeatIcon(aRepeatMode);

		final SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(KEY_REPEAT_MODE, aRepeatMode.name());
				editor.commit();
			}
		}

		if (null != astrMessage && astrMessage.length() > 0) {
			showToast(astrMessage);
		}
	}

	private void updateShuffleIcon(final Playlist.ShuffleMode aShuffleMode)
    {
		final ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (null != imageView) {
			// Sequential restores the shuffle drawable with the muted iconTint; SHUFFLE keeps the
			// current drawable and tints it with accentColor.
			switch (aShuffleMode) {
				case SEQUENTIAL: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
    }

	private void updateRepeatIcon(final Playlist.RepeatMode aRepeatMode)
    {
		final ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (null != imageView) {
			// Off and all-tracks use the plain repeat drawable and one-track its own; only off,
			// and any other value, get the muted iconTint.
			switch (aRepeatMode) {
				case OFF: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * One Toast is created and reused, so quick toggles replace the shown text instead of queuing
	 * more toasts.
	 */
	private void showToast(final String astrMessage)
    {
		if (null != astrMessage && astrMessage.length() > 0) {
			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast) {
				toast.setText(astrMessage);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	/**
	 * Named preference file holding the shuffle and repeat modes; the list position and player
	 * state go to the activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev452380.app450696.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Stored mode first, then the playlist's, then the service's, then OFF. readRepeatMode
	 * supplies OFF when nothing is stored, so the later fallbacks are reached only when getPrefs
	 * returns null; getShuffleMode follows the same order, ending at SEQUENTIAL.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = readRepeatMode();
		if (null == mode) {
			if (null != playlist) {
				mode = playlist.repeatMode;
			} else if (null != audioService) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = readShuffleMode();
		if (null == mode) {
			if (null != playlist) {
				mode = playlist.shuffleMode;
			} else if (null != audioService) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode readRepeatMode()
	{
		final SharedPreferences prefs = getPrefs();
		// valueOf throws if the stored text is not a RepeatMode constant name; setRepeatMode
		// writes this key using name().
		return null != prefs ? Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode readShuffleMode()
	{
		final SharedPreferences prefs = getPrefs();
		return null != prefs
				? Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private void setRingtoneWithPermission(final int aiRequestCode, final int aiPosition)
	{
		// pendingRequestCode and pendingPosition carry the request across the dialog and the
		// permission prompt, both of which answer later.
		pendingRequestCode = aiRequestCode;
		pendingPosition = aiPosition;

		// Without the storage permission, a rationale dialog asks first when the platform suggests
		// one and OK requests the permission; otherwise it is requested at once. The request code
		// doubles as the permission request code, so onRequestPermissionsResult maps it back to
		// the sound type.
		if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio58837.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, aiRequestCode);
			return;
		}

		// With the permission held, the request code picks the sound type; unknown codes do
		// nothing, and the pending request is cleared either way.
		switch (aiRequestCode) {
			case PERMISSION_REQUEST_WRITE_SETTINGS_FOR_RINGTONE:
				setRingtoneOrSound(aiPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION_SOUND:
				setRingtoneOrSound(aiPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_WRITE_SETTINGS_FOR_ALARM:
				setRingtoneOrSound(aiPosition, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position holds an
	 * item, it is not a live stream, and a ringtone has a phone radio, each failure showing a
	 * toast. SetRingtoneService then gets the item, the playlist folder and the sound type.
	 */
	private void setRingtoneOrSound(final int aiPosition, final int aiType)
	{
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(aiType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (null == playlist) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		final AudioItem item = playlist.isValidIndex(aiPosition) ? playlist.getItem(aiPosition) : null;
		if (null == item) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(aiType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasPhoneRadio() && RingtoneManager.TYPE_RINGTONE == aiType) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		final Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev452380.app450696.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev452380.app450696.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev452380.app450696.SetRingtoneService.RINGTONE_TYPE", aiType);
		startService(intent);
	}

	/**
	 * Asks the user to allow this app to write system settings. OK opens the system screen for
	 * this package with REQUEST_CODE_MANAGE_WRITE_SETTINGS, and onActivityResult continues from
	 * the stored code and position; Cancel or dismissing clears them.
	 */
	private void setWriteSettingsWithPermission(final int aiRequestCode, final int aiPosition)
	{
		pendingRequestCode = aiRequestCode;
		pendingPosition = aiPosition;

		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev452380.app450696"));
						startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
						break;
					}
					default: {
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
					}
				}
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		});
	}

	private void showConfirmDialog(final String astrMessage, final DialogInterface.OnClickListener aListener, final DialogInterface.OnCancelListener aCancelListener)
	{
		// The same listener serves OK and Cancel, so it tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(astrMessage)
				.setPositiveButton(android.R.string.ok, aListener)
				.setNegativeButton(android.R.string.cancel, aListener)
				.setOnCancelListener(aCancelListener)
				.create().show();
	}

	private String typeLabel(final int aiType)
    {
		final int id;
		switch (aiType) {
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			default:
				// Only the ringtone, notification and alarm types have labels; any other type
				// throws IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + aiType);
		}
		return getString(id);
	}

	private static boolean isExternalStorageMounted()
    {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Without a menu item yet, the request is remembered in startProgressWhenReady, which is also
	 * saved with the state, and onCreateOptionsMenu honours it.
	 */
	private void showRefreshSpinner()
    {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
        } else {
			startProgressWhenReady = true;
		}
    }

	private void hideRefreshSpinner()
    {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
		startProgressWhenReady = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();

		// The playlist is saved unless the manager is busy saving or expanding; fixed playlists
		// are not saved here.
		if (playlistExpandable && !Audio58837_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The cache task is cancelled so it stops updating a screen that is no longer started.
		if (null != cacheRefreshTask) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// A bind still pending is undone too. bindingStarted is reset together with serviceBound,
		// so onStart binds again.
		if (bindingStarted) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingStarted = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (null != audioServiceReceiver) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (null != ringtoneReceiver) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (null != playlistManagerReceiver) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are released; seekBar being null also ends the progressUpdater chain, which
		// checks it before posting again.
		trackTitleView = null;
        seekBar = null;

		hideRefreshSpinner();
    }

	@Override
	public void onActivityResult(final int aiRequestCode, final int aiResultCode, final Intent apIntent)
	{
		// The result code is not used; canWriteSettings checks the grant directly. With permission
		// now given, the stored ringtone request continues; without it the request is dropped.
		if (REQUEST_CODE_MANAGE_WRITE_SETTINGS == aiRequestCode) {
			if (canWriteSettings()) {
				if (-1 != pendingRequestCode && -1 != pendingPosition) {
					setRingtoneWithPermission(pendingRequestCode, pendingPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(aiRequestCode, aiResultCode, apIntent);
	}

    @Override
    public void onPause()
    {
        super.onPause();

		// The list scroll position and player state are written each time the screen leaves the
		// foreground.
		savePlaylistPosition();
		activityRetained = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
    {
		activityRetained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	private boolean activityRetained;

	void savePlaylistPosition()
	{
		if (null != layoutManager) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, and 0 is stored then.
			if (-1 == firstVisiblePosition) {
				firstVisiblePosition = 0;
			}

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (null != prefs) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (null != editor) {
					editor.putInt(KEY_LIST_INDEX, firstVisiblePosition);

					// The player state and current track are stored only when a playlist exists.
					if (null != playlist) {
						editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	void restoreListPosition()
	{
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (null != prefs) {
			// Scrolls to the stored first row, or row 0 when none was saved.
			final int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
			if (null != layoutManager) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void savePlaylist()
	{
		final Intent intent = new Intent("com.mivorio.dev452380.app450696.Audio58837.PlaylistManager.action.SAVE", null, this, Audio58837_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist reaches the manager through the static holder, set before the service is
		// started; a null playlist is passed on as it is.
		Audio58837_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

    @Override
    public void onStart()
    {
        super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service unless it is already bound or binding
        if (!serviceBound && !bindingStarted) {
            // bindingStarted is set before bindService so a second onStart does not bind again
            // before onServiceConnected sets serviceBound.
            bindingStarted = true;
			final Intent intent = new Intent("com.mivorio.dev452380.app450696.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev452380.app450696.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
		// The cache binding is guarded only by cacheBound, which onServiceConnected sets.
		if (!cacheBound) {
			bindService(new Intent("com.mivorio.dev452380.app450696.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start; onStop unregisters and clears
		// them.
		if (null == audioServiceReceiver) {
		    final IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app450696.broadcast.STATE_CHANGED");
		    filter.addAction("com.mivorio.dev452380.app450696.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.mivorio.dev452380.app450696.broadcast.POSITION_CHANGED");
		    filter.addAction("com.mivorio.dev452380.app450696.broadcast.TRACK_CHANGED");
		    filter.addAction("com.mivorio.dev452380.app450696.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
		}

		if (null == ringtoneReceiver) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app450696.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev452380.app450696.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (null != ringtoneReceiver) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (null == playlistManagerReceiver) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app450696.Audio58837.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev452380.app450696.Audio58837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev452380.app450696.Audio58837.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev452380.app450696.Audio58837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev452380.app450696.Audio58837.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Before the service connects this shows the no-track state; onServiceConnected refreshes
		// again.
		refreshPlayerControls();
    }

	/**
	 * Fills the player area from the service. With no service, or one playing another playlist,
	 * the seek bar is disabled and reset, both times show 0:00, the title shows the no-track text
	 * and blinking stops. Otherwise the bar's maximum is the duration, position and times are
	 * filled in, and the title is replaced only when unset or showing no-track. A new seek
	 * listener is installed on every call.
	 */
	private void refreshPlayerControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (null != seekBar) {
			if (null == audioService || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

                updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));

				stopTitleBlink();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}

			} else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (null == trackTitleView || null == statusText || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					final int position = audioService.getCurrentPosition();
					String strPosition;
					// -1 from getCurrentPosition means no position, shown as 0:00.
					if (-1 == position) {
						seekBar.setProgress(0);
						strPosition = "0:00";
					} else {
						seekBar.setProgress(position);
						strPosition = TimeFormat.format(position);
					}
					setCurrentTimeText(strPosition);

					final int duration = audioService.getDuration();
					setTotalTimeText(-1 != duration ? TimeFormat.format(duration) : "0:00");

					// While playing, progressUpdater is scheduled 1000 ms ahead and then posts
					// itself again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only on this playlist; the time label follows
						// the drag either way.
						if (fromUser && null != audioService) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	/**
	 * Updates the seek bar and current time, then posts itself again after 1000 ms while the
	 * service is playing. The chain ends when playback stops or when onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
        {
			if (null != audioService && null != seekBar) {
				final int position = audioService.getCurrentPosition();
				String strPosition;
				if (-1 == position) {
					seekBar.setProgress(position);
					strPosition = "0:00";
				} else {
					seekBar.setProgress(position);
					strPosition = TimeFormat.format(position);
				}
				setCurrentTimeText(strPosition);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	/**
	 * Views looked up lazily and kept; onStop clears seekBar and trackTitleView, and
	 * refreshPlayerControls looks seekBar up afresh on every call.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton;

    @Override
    public void onDestroy()
    {
		// A running metadata lookup is cancelled before the activity goes away.
		if (null != metadataTask) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;

		audioService = null;

        super.onDestroy();
    }

	/**
	 * Static, so it holds the activity only through this field; it removes the progress dialog and
	 * shows an error toast.
	 */
	private static class TrackInfoErrorRunnable implements Runnable {
		private final Audio58837 activity;

		TrackInfoErrorRunnable(final Audio58837 aActivity) {
			activity = aActivity;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_ID_GET_METADATA);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	private static class AudioTrackDialogRunnable implements Runnable {
		private final Audio58837 activity;
		private final AudioItem item;

		AudioTrackDialogRunnable(final Audio58837 aActivity, final AudioItem aItem) {
			activity = aActivity;
			item = aItem;
		}

		@Override
		public void run()
		{
			// Show what is known about the track without its metadata
			activity.showTrackInfo(item, ShoutcastInfo.empty());
		}
	}

	/**
	 * Forwards the stream details from MetadataTask to showTrackInfo, which posts the dialog work
	 * to the handler.
	 */
	private static class AudioTrackListener implements MetadataTask.TrackLookupListener {
		private final Audio58837 activity;
		private final AudioItem item;

		AudioTrackListener(final Audio58837 aActivity, final AudioItem aItem)
		{
			activity = aActivity;
			item = aItem;
		}

		@Override
		public void onShoutcastInfo(final ShoutcastInfo aResult)
		{
			activity.showTrackInfo(item, aResult);
		}
	}

	/**
	 * Receives file or asset details. The item's description is regenerated from non-null details,
	 * then title, artist, album, year and description are copied from the item, the stream section
	 * is cleared and the info dialog is shown directly.
	 */
	private static class AudioInfoCallback implements TrackDetailsListener {
		private final Audio58837 activity;
		private final AudioItem item;

		AudioInfoCallback(final Audio58837 aActivity, final AudioItem aItem)
		{
			activity = aActivity;
			item = aItem;
		}

		@Override
		public void onTrackDetails(final TrackDetails aResult)
		{
			activity.removeDialog(DIALOG_ID_GET_METADATA);
			activity.metadataTask = null;
			activity.pendingItem = null;

			if (null != aResult) {
				item.generateDescription(activity, aResult);
			}

			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = item.artist;
			activity.trackInfoAlbum = item.album;
			activity.trackInfoYear = item.year;
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.trackInfoScrollY = 0;

			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_ID_METADATA);
		}
	}

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * playlistExpandable holds what Playlist.isExpandable reported for the resource arrays;
     * needRefreshAction keeps the refresh menu item; startProgressWhenReady holds a spinner
     * request until the menu exists.
     */
    boolean playlistExpandable;
	boolean needRefreshAction, startProgressWhenReady;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheRefreshTask cacheRefreshTask;
    private LocalBroadcastManager broadcastManager;

    private MenuItem refreshMenuItem;

	private Playlist playlist;

	/**
	 * The mode keys live in the named file from getPrefs; the list index, player state and current
	 * track keys live in the activity's getPreferences file.
	 */
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_PLAYER_STATE = "playerState";

    /**
     * PLAYLIST_NAME is the expander key that identifies this playlist; PLAYLIST_FILENAME is the
     * file the manager loads and saves.
     */
    private static final String PLAYLIST_NAME = "Audio58837/playlist_3";
    private static final String PLAYLIST_FILENAME = "Audio58837_playlist.json";

    /**
     * Managed dialog IDs: 2 is the info dialog, 3 the progress dialog shown while a lookup runs.
     */
    static final int DIALOG_ID_METADATA = 2;
    static final int DIALOG_ID_GET_METADATA = 3;

    static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String BUNDLE_KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";

	private int displayRotation = -1;
    /**
     * Position to play once the service is bound, from the AutoPlayTrack extra or saved state; -1
     * means none.
     */
    private int autoPlayTrack = -1;

	private final Handler handler = new Handler();

    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Ringtone request waiting on a dialog, the settings screen or a permission answer; -1 in both
     * means none is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private boolean pendingRefresh;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    int appNameIndex = -1;

    /**
     * serviceBound is set in onServiceConnected and cleared in onStop or onServiceDisconnected;
     * bindingStarted marks a bind made and not yet undone, and onStop unbinds only when it is set.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;

    private static boolean firstRun = true;

	private static MivorioActivity.ThemeValidator navigationHelper = new MivorioActivity.ThemeValidator();

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            // grantResults is empty when the request was cancelled. The position comes from
            // pendingPosition, stored before the prompt.
            case PERMISSION_REQUEST_WRITE_SETTINGS_FOR_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_WRITE_SETTINGS_FOR_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, including those passed to the
        // base class.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

	/**
	 * These codes identify the sound type in both flows: as pendingRequestCode across the
	 * write-settings screen, and as the request code of the storage permission prompt.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS_FOR_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS_FOR_ALARM = 3;

    /**
     * This will bind the activity to a {@link AudioService}
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Takes the service from the binder, shows its state, then settles which playlist both
		// use. A service with no playlist or an empty one gets this one; one holding the same
		// playlist has its object adopted here and in the adapter, so activity and service work on
		// one object; a different playlist is left playing. A pending autoPlayTrack, or else
		// pendingRefresh, then starts playback.
		@Override
        public void onServiceConnected(final ComponentName name, final IBinder binder)
        {
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

			refreshPlayerControls();

			// If it's connected to the current playlist and paused then start the blinker
			if (null != audioService && isPlayingCurrentPlaylist()
					&& AudioService.PlaybackState.Paused == audioService.getPlaybackState()) {
				if (null != titleBlinker) {
					titleBlinker.start();
				}
			}

			if (null != playlist && null != audioService) {
				Playlist playlistPlaying = audioService.getPlaylist();
				// Don't set it if it's already playing the current one
				if (null == playlistPlaying || 0 == playlistPlaying.size()) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// compare it with the current one and use it if it is the same
					if (playlist.isSamePlaylist(playlistPlaying)) {
						playlist = playlistPlaying;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (null != adapter) {
							adapter.setPlaylist(playlistPlaying);
						}
					}
				}
				// autoPlayTrack is served here when refreshPlaylistView ran before the service was
				// bound and had to keep it.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
        }

		@Override
        public void onServiceDisconnected(final ComponentName name)
        {
            // This is not called when the connection is terminated by finishing the service, but
            // only when it crashes and is restarted by the system.
            serviceBound = false;
        }
    };
	private AudioService audioService;

	/**
	 * Starting colors, used until applyThemeColors assigns theme colors.
	 */
	private int accentColor = -536870913;
	private int iconTint = -536870913;

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder)
        {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

			// Each connection loads audio_cache.dat and then selects Audio58837_cache.dat, in that
			// order.
			audioCacheService.loadCache("audio_cache.dat");
			audioCacheService.selectCache("Audio58837_cache.dat");
        }

		@Override
        public void onServiceDisconnected(final ComponentName name)
        {
            cacheBound = false;
			cacheLoader = null;
		}
	};

	private boolean cacheBound;
	private CacheLink cacheLoader;
	private AudioCacheService audioCacheService;

	/**
	 * Blink phase: each tick shows the current time when it is true and hides it when false, then
	 * flips it, so the label alternates on every tick of titleBlinker.
	 */
	private boolean titleBlinkOn = false;

	// Toggles the current time between visible and invisible
	private BlinkController titleBlinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (null != currentTimeView) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	private void stopTitleBlink()
    {
		// Stops the blinking and leaves the current time visible.
		if (null != titleBlinker && null != currentTimeView) {
			// When currentTimeView is still null, neither the blinker nor the label is touched.
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
    }

	/**
	 * Asks the manager to load the saved playlist file within the given age in milliseconds; the
	 * answer reaches PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistWithMaxAge(final long alngMaxAgeInMillis)
	{
		final Intent intent = new Intent("com.mivorio.dev452380.app450696.Audio58837.PlaylistManager.action.LOAD", null, this, Audio58837_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.MAX_AGE_MILLISECS", alngMaxAgeInMillis);
		startService(intent);
	}
}
