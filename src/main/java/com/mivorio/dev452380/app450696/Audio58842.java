/*
 * Shows one fixed set of audio tracks as a list with player controls, and drives a bound playback
 * service by sending it intents while following its progress through local broadcasts. The
 * playlist is either built at once from four resource arrays or loaded and expanded by a separate
 * playlist manager service, which passes it back through a static shared playlist and reports by
 * broadcast. onStart binds the playback and cache services and registers three receivers, and
 * onStop undoes all of it, so every service-dependent path checks for a null service or a missing
 * view. A track's context menu starts a two-step info lookup (progress dialog 3, then info dialog
 * 2) or a sound-setting flow that may first pass through the write-settings screen and a storage
 * permission prompt. Shuffle and repeat choices are kept in private preferences and pushed to both
 * the local and the service playlist.
 */
package com.mivorio.dev452380.app450696;

import android.Manifest;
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

/**
 * The activity is its own click handler for the player buttons and also the item click listener
 * and context menu creator for PlaylistAdapter; refreshList passes this for all three roles when
 * it creates the adapter.
 */
public class Audio58842 extends MivorioActivity implements View.OnClickListener, com.mivorio.dev452380.app450696.PlaylistAdapter.ItemClickListener, com.mivorio.dev452380.app450696.PlaylistAdapter.ContextMenuCreator {

	private static boolean firstLaunch = true;
	
	/**
	 * Static, so every instance of the activity shares one validator; isParentReachable asks it
	 * whether the "material" theme check passes for this activity.
	 */
	private static MivorioActivity.ThemeValidator themeChecker = new MivorioActivity.ThemeValidator();
	
	/**
	 * -1 means not resolved yet; onCreate fills it from AppHelper only while it is still -1, and
	 * the share paths pass it to AppHelper.getAppName for the fallback text when no track name can
	 * be built.
	 */
	int appNameIndex = -1;
	/**
	 * Last text passed to setTrackTitleText, kept even when the title view is missing. It is saved
	 * under "StatusText" and compared against the no_track string to decide whether the service's
	 * text may replace it or whether a stopped player blanks it.
	 */
	private String currentTitle;
	private int toolbarColor;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Together with pendingTrackIndex, holds a ringtone, notification or alarm request across the
	 * confirm dialog, the system write-settings screen and the permission prompt; -1 in either
	 * means nothing is pending, and each path that finishes or gives up resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	private Toast toast = null;
	
	/**
	 * Both tints start as the same placeholder colour; applyThemeColors, run at the end of
	 * onCreate and again from onToolbarSwatchReady, replaces them before the icons are drawn.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;
	
	/**
	 * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
	 * as bindService is called; onStart checks both so it binds once, and playTrackAt binds again
	 * only when no connection has arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
	 * checks them again before acting on a chosen entry.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShareMenuItem = true;
	
	/**
	 * The inflated body of track info dialog 2; updateTrackInfoFields fills it and
	 * onSaveInstanceState reads its scroll position, and both do nothing while it is null.
	 */
	private View trackInfoView;
	/**
	 * State of the track info dialog, saved in onSaveInstanceState and read back in onCreate so
	 * the dialog shows the same text and scroll position after the activity is recreated.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being looked up for progress dialog 3. It is saved as
	 * "GettingTrackInfo", and a non-null value in the saved state makes onCreate treat the info
	 * dialog as showing.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The stream address isDifferentBadHtml compares against; when a live stream's uri equals it,
	 * onPrepareDialog shows the basic info at once instead of starting a metadata lookup.
	 */
	volatile String lastBadHtml;
	
	/**
	 * The running lookup task, cancelled when the progress dialog is cancelled and in onDestroy;
	 * the lookup callbacks set it back to null when they finish.
	 */
	TrackInfoTask trackInfoTask;

	private boolean blinkState = false;
	
	/**
	 * Created while the activity is constructed on the main thread, so runnables the lookup
	 * callbacks post to it run on that thread, where removeDialog and showDialog may be called.
	 */
	private final Handler handler = new Handler();
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * When true, the first track is played once both the playlist and the service are ready;
	 * onServiceConnected and refreshList test it and clear it after use, and an autoplay index, if
	 * any, takes priority over it.
	 */
	private boolean startPlaybackPending;
	/**
	 * Records that the refresh progress was asked for before the options menu existed;
	 * onCreateOptionsMenu replays it through showRefreshAction once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is set true when the playlist is
	 * expandable and saved across recreation as "NeedRefreshAction".
	 */
	private boolean needRefreshAction;
	private int lastRotation = -1;
	/**
	 * Index of a track to start automatically, or -1 for none. It comes from the launching
	 * intent's "AutoPlayTrack" extra or from the saved state, and is cleared by whichever of
	 * onServiceConnected or refreshList acts on it first.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * True when the track arrays must be expanded by the playlist manager service instead of being
	 * built in place; onRestart, onStop and the refresh flow only touch the manager when it is
	 * set.
	 */
	private boolean playlistExpandable;
	private boolean configRetained;
	
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private Playlist playlist;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	private SyncCacheTask cacheTask;
	private CacheLink pendingInfo;
	
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 1;
	private static final int REQUEST_CODE_WRITE_EXTERNAL_NOTIFICATION = 2;
	private static final int REQUEST_CODE_WRITE_EXTERNAL_ALARM = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	
	/**
	 * Runs when the playback service connects: it refreshes the controls, reconciles this
	 * activity's playlist with the one the service holds, starts any pending playback, and redraws
	 * the shuffle and repeat icons.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The binder is expected to be a ServiceBinder whose serviceRef yields the service;
			// the null checks that follow cover a reference that yields no service.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// The UI refresh runs before the playlists are reconciled, so it reflects whatever the
			// service was doing when the connection arrived.
			refreshPlayerUi();
			// A service paused on this playlist gets the blinking current-time display, the same
			// cue the Paused broadcast starts.
			if (audioService != null &&
					isPlayingThisPlaylist() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}

			// If the service holds no playlist or an empty one, it is given this activity's list
			// without autoplay. If it already holds the same playlist, the activity adopts the
			// service's instance, so both work on one object and the adapter shows the service's
			// current track and state.
			if (playlist != null && audioService != null) {
				Playlist sharedPlaylist = audioService.getPlaylist();
				if (sharedPlaylist == null || sharedPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(sharedPlaylist)) {
						playlist = sharedPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(sharedPlaylist);
						}
					}
				}
				
				// A requested track index wins over the generic start request; both are cleared
				// here so a later reconnection does not start playback again.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrackAt(0);
					startPlaybackPending = false;
				}
			}
			
			// The icons are redrawn after connecting because getShuffleMode and getRepeatMode can
			// fall back to the service's modes, which were unknown before.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIcon(shuffleMode);
			
			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIcon(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};
	
	/**
	 * Once the cache service connects, the general cache file is loaded first and then the
	 * per-activity cache file is selected; the two calls keep this order.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			
			audioCacheService.loadCache("audio_cache.dat");
			audioCacheService.selectCache("Audio58842_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			// pendingInfo belongs to the cache service session, so it is dropped when that service
			// disconnects.
			pendingInfo = null;
		}
	};
	
	/**
	 * Mirrors the playback service's broadcasts onto the controls. Every broadcast is ignored
	 * unless the service is playing this activity's playlist, so activity for another playlist
	 * leaves this screen unchanged.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			if ("com.mivorio.dev452380.app450696.broadcast.STATE_CHANGED".equals(action)) {
				String desiredState = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.STATE");
				intent.getIntExtra("com.mivorio.dev452380.app450696.extra.PLAYER_TYPE", 0);
				
				// Enum valueOf throws IllegalArgumentException for a string that is not a
				// PlaybackState name and NullPointerException for a missing extra, so the sender
				// must always include a valid state name.
				switch (AudioService.PlaybackState.valueOf(desiredState)) {
				// A full refresh rereads duration and position and restarts the once-a-second
				// updater; resetting the time view stops any blinking left over from a pause.
				case Playing:
					refreshPlayerUi();
					updatePlayPauseVisibility(true);
					
					resetCurrentTimeView();
					break;
					
				case Paused:
					updatePlayPauseVisibility(false);
					if (progressBlinker != null) {
						progressBlinker.start();
					}
					break;
					
				// While a track is being prepared, the title comes straight from the service and
				// the progress is zeroed, with the pause button shown ahead of the Playing state.
				case Preparing:
					if (audioService != null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					
					updatePlayPauseVisibility(true);
					
					resetCurrentTimeView();
					
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
					
				// onStop clears seekBar, so it is looked up again here before the progress is
				// reset.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseVisibility(false);
					
					resetCurrentTimeView();

					// After a stop the title is blanked unless it already shows the no_track text,
					// in which case that text is kept.
					if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
						setTrackTitleText("");
					}
					break;
					
				default:
					break;
				}
				
				// Every state change redraws all rows so they bind against the new service state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev452380.app450696.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when absent, so a malformed broadcast moves the
				// bar to the start rather than failing.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev452380.app450696.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.mivorio.dev452380.app450696.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.NOW_PLAYING_TEXT");
				// Empty or missing text falls back to no_track; otherwise, when the service is
				// stopped and the title shows anything other than no_track, the text is blanked to
				// match the Stopped handling.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						currentTitle != null &&
						!currentTitle.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				
				setTrackTitleText(nowPlayingText);

			} else if ("com.mivorio.dev452380.app450696.broadcast.ERROR".equals(action)) {
				// An error message takes over the title line until the next state or text
				// broadcast replaces it.
				String errorMessage = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Each run flips the current-time view between visible and invisible to mark a paused track.
	 * With blinkState false the first run hides the view and sets blinkState true, and the next
	 * run shows it again; resetCurrentTimeView stops the cycle and forces the view visible.
	 */
	private BlinkController progressBlinker = new BlinkController(new Runnable() {
		
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				blinkState = !blinkState;
			}
			
		}
	});
	
	/**
	 * Updates the seek bar and current time from the service, then reposts itself after 1000 ms
	 * for as long as the service reports playing, so the loop ends on its own after a pause or
	 * stop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
	            	if (audioService.isPlaying()) {
	            		seekBar.postDelayed(progressUpdater, 1000L);
	            	}
				}
			}
		}
	};
	
	/**
	 * Reconciles the cache service's records for every track in the playlist with the files
	 * actually on disk and with the service's current track, returning a Boolean that says whether
	 * any record changed. The activity field is dereferenced at once in doInBackground, so it must
	 * be assigned before execute.
	 */
	final class SyncCacheTask extends AsyncTask {
		
		Audio58842 activity;
		
		@Override
		protected Object doInBackground(Object[] params) {
			boolean stateChanged = false;
			// Runs off the main thread and reads the activity's playlist and service fields
			// directly; without a playlist or cache service there is nothing to reconcile and the
			// result stays false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cachingEnabled = CachePreferences.isCachingEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// An empty item stands in for the current track when the service plays another
					// playlist, so isSameTrack always receives an item to compare with.
					AudioItem currentItem = AudioItem.empty();
					if (isPlayingThisPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					}
					
					int trackCount = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
						// Checked once per track, so cancel(true) from onStop stops the loop
						// between tracks rather than in the middle of one.
						if (isCancelled()) {
							break;
						}
						
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null) {
							String fname = item.uri;
							
							boolean isCurrentItem = item.isSameTrack(currentItem);
							
							if (activity.audioCacheService.isCached(fname)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fname);
								// A pinned record stays pinned only while caching is enabled and a
								// non-empty file name resolves to an existing file; otherwise it
								// is unpinned and the change is reported.
								if (cacheItem.pinned) {
									// Pinned
									if (cachingEnabled) {
										boolean cacheReallyExists = false;
										
										AudioCacheService cacheService = activity.audioCacheService;
										if (cacheService != null) {
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												String cachePath = cacheService.getCachePath(cacheItem.fileName);
												File cacheFile = new File(cachePath);
												if (cacheFile.exists()) {
													cacheReallyExists = true;
												}
											}
										}
										
										if (!cacheReallyExists) {
											// The cache file is missing, unpin it
											activity.audioCacheService.setCached(fname, false);
											stateChanged = true;
										}
									} else {
										// Cache has been turned off
										stateChanged = true;
										activity.audioCacheService.setCached(fname, false);
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Not pinned but downloaded
									boolean cacheReallyExists = false;
									if (cachingEnabled) {
										AudioCacheService cacheService = activity.audioCacheService;
										if (cacheService != null) {
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												String cachePath = cacheService.getCachePath(cacheItem.fileName);
												File cacheFile = new File(cachePath);
												if (cacheFile.exists()) {
													cacheReallyExists = true;
												}
											}
										}
									}
									
									stateChanged = true;
									if (cacheReallyExists) {
										// Move to pinned
										activity.audioCacheService.setCached(fname, true);
									} else {
										// The file is missing, reset it to none
										activity.audioCacheService.setStatus(fname, CacheItem.CacheState.NONE);
									}
								}
								
								// With auto-download on, a queued track is downloaded only when it
								// is downloadable and not a live stream.
								CacheItem.CacheState cacheState = cacheItem.state;
								
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									if (!isPlayingThisPlaylist || !isCurrentItem) {
										// Listed as playing or streaming but not the current track: restore it to stopped
										activity.audioCacheService.setStatus(fname, CacheItem.CacheState.STOPPED);
										stateChanged = true;
									}
								}
							}
							
							// The current track's record always gets its playback state, with
							// playing split into STREAMING or PLAYING and paused mapped to PAUSED;
							// in any other state continue skips it without reporting a change.
							if (isPlayingThisPlaylist && isCurrentItem) {
								// Mark the current item's playback state (even if caching is off)
								AudioCacheService cacheService = activity.audioCacheService;
								
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheService.setStatus(fname, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setStatus(fname, CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									cacheService.setStatus(fname, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								stateChanged = true;
							}
						}
					}
				} else {
					// Without a bound playback service, only the pinned and downloaded records are
					// reconciled; queued downloads and playback states are left as they are.
					int trackCount = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
						if (isCancelled()) {
							break;
						}
						
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null) {
							String fname = item.uri;
							
							if (activity.audioCacheService.isCached(fname)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fname);
								if (cacheItem.pinned) {
									// Pinned
									boolean cacheReallyExists = false;
									
									if (cachingEnabled) {
										AudioCacheService cacheService = activity.audioCacheService;
										if (cacheService != null) {
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												String cachePath = cacheService.getCachePath(cacheItem.fileName);
												File cacheFile = new File(cachePath);
												if (cacheFile.exists()) {
													cacheReallyExists = true;
												}
											}
										}
									}
									
									if (!cacheReallyExists) {
										// The cache file is missing or caching is off, unpin it
										activity.audioCacheService.setCached(fname, false);
										stateChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Not pinned but downloaded
									boolean cacheReallyExists = false;
									if (cachingEnabled) {
										AudioCacheService cacheService = activity.audioCacheService;
										if (cacheService != null) {
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												String cachePath = cacheService.getCachePath(cacheItem.fileName);
												File cacheFile = new File(cachePath);
												if (cacheFile.exists()) {
													cacheReallyExists = true;
												}
											}
										}
									}
									
									stateChanged = true;
									if (cacheReallyExists) {
										// Move to pinned
										activity.audioCacheService.setCached(fname, true);
									} else {
										// The file is missing, reset it to none
										activity.audioCacheService.setStatus(fname, CacheItem.CacheState.NONE);
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			
			return stateChanged;
		}

		@Override
	    protected void onCancelled() {
	    }
		
		@Override
	    protected void onPostExecute(Object result) {
			// A cancelled task or one that changed nothing skips the redraw; otherwise every row
			// is rebound so it shows the updated cache states.
			Boolean stateChanged = (Boolean)result;
			if (isCancelled() || !stateChanged) {
				return;
			}
			
			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
	    }
	}
	
	/**
	 * Lower-casing "Audio" and appending the suffix gives "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		return themeChecker.isValid(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio58842_activity_title);
	}
	
	/**
	 * A named private preferences file that holds the saved REPEAT_MODE and PLAYLIST_MODE; it is
	 * separate from the activity's default preferences, where saveListPosition writes the list
	 * position.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.mivorio.dev452380.app450696.AudioActivity", MODE_PRIVATE);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the maximum age
	 * it accepts in milliseconds; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev452380.app450696.Audio58842.PlaylistManager.action.LOAD",
				null,
				this,
				Audio58842_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME", "Audio58842_playlist.json");
		loadIntent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		// Must be set before onStart, which registers all three receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio58842_activity_title);
		
		// With NO_ID as the inflated id, the inflated controls keep whatever id their own layout
		// gives them; if inflation yields no view, the stub is hidden.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
	    	View view = musicControlsStub.inflate();
	    	if (view == null) {
	    		musicControlsStub.setVisibility(View.GONE);
	    	}
		}

		// The play and pause buttons are kept in fields because updatePlayPauseVisibility switches
		// them on every state change; the other buttons only need their click listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton btn;
		
		btn = (ImageButton)findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		
		btn = (ImageButton)findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		
		btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		
		btn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		
		// The list is assumed to exist in audio_main; later code calls recyclerView.getAdapter()
		// without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appNameIndex == -1) {
			appNameIndex = AppHelper.getAppNameIndex(this);
		}
		
		boolean showInfo;
		// On recreation the info dialog state, the title, the refresh-progress flags and the
		// expandable flag are read back under the same keys onSaveInstanceState writes.
		if (bundle != null) {
			showInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showInfo;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			// A lookup that was still running when the state was saved counts as a showing info
			// dialog, which makes the playlist load below ask for a maximum age of 0.
			if (pendingTrackInfoItem != null) {
				showInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

			// The saved title is pushed to the view at once, before any service connects, so the
			// screen does not briefly show an empty title.
			currentTitle = bundle.getString("StatusText");
			if (currentTitle != null) {
				setTrackTitleText(currentTitle);
			}

			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			showInfo = false;
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means the intent asks for no particular track. After a recreation the request
			// still pending comes from the saved state.
			autoPlayTrackIndex = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1)
					: bundle.getInt("AutoPlayTrack", -1);
			// The fromNotification extra is read with a default of false and its value is not
			// kept.
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;
		// If the manager service is not already loading, the playlist is either loaded through it
		// (expandable arrays) or built here from the four resource arrays. If it is loading, as
		// after a recreation during a load, its broadcast will deliver the list, and only a fresh
		// start recomputes the expandable flags.
		if (!Audio58842_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio58842_track_types, R.array.Audio58842_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A normal start accepts a saved playlist up to 86400000 ms old (24 hours); with
				// the info dialog showing or pending, the maximum age passed is 0.
				loadPlaylist(!showingTrackInfo && !showInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same key, type, modes and owner class name are set in expandPlaylist, so a
				// locally built list and an expanded one identify as the same playlist.
				expander.key = "Audio58842/playlist_7";
				Playlist.PlaylistExpander trackExpander = expander.setResources(this, R.array.Audio58842_track_files, R.array.Audio58842_track_titles, R.array.Audio58842_track_descriptions, R.array.Audio58842_track_types);
				trackExpander.type = Playlist.PlaylistType.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				
				// Builds the adapter right away because no manager broadcast will arrive for a
				// locally built list.
				refreshList();
			}
		} else {
			if (bundle == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio58842_track_types, R.array.Audio58842_track_files);
			}

			// If the manager is expanding, the refresh progress is requested now; with no menu yet
			// this only sets startProgressWhenReady.
			if (Audio58842_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// -1 means no tint is given, so applyThemeColors derives the colours from the toolbar
		// theme.
		applyThemeColors(-1);
	}
	
	/**
	 * Dialog 2 shows the gathered track details and dialog 3 is the indeterminate progress shown
	 * while they are fetched; onPrepareDialog fills dialog 2 and starts the lookup for dialog 3
	 * each time either is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2: {
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field so updateTrackInfoFields and onSaveInstanceState can reach the
			// dialog's views after it is built.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			return builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Both closing the dialog with OK and cancelling it clear
							// showingTrackInfo, so it is not shown again after a recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		}
			
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the lookup and drops the pending item, and removeDialog(3) discards
			// the dialog so the next showDialog(3) builds a fresh one and onPrepareDialog starts a
			// new lookup.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						
						pendingTrackInfoItem = null;

						Audio58842.this.removeDialog(3);
					}
				}
			});
			
			return progressDialog;
		}
		}
		
		return super.onCreateDialog(id);
	}
	
	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards, restores the
	 * saved scroll position, and then honours a pending autoplay request or start request once
	 * both the playlist and the service exist.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio58842));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on a different
				// playlist, so it never interrupts playback or a pause on this list. For example,
				// with the service playing another list and index 3 requested, nothing starts but
				// the index is still cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrackAt(autoPlayTrackIndex);
				}
				
				autoPlayTrackIndex = -1;
			} else {
				if (!startPlaybackPending) {
					return;
				}
				
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrackAt(0);
				}
			}
			
			startPlaybackPending = false;
		}
	}
	
	/**
	 * Selects the track in the playlist, looks up the same index through the adapter, hands the
	 * playlist to the service without autoplay and sends a play intent carrying the index; the
	 * adapter and playlist indexes must therefore match.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(trackIndex);
		}
		
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev452380.app450696.extra.TRACK_INDEX", trackIndex);
			
			startService(serviceIntent);

			// Clearing the cached title view makes the next refreshPlayerUi take the title from
			// the service, since that method replaces the title whenever titleView is null.
			titleView = null;
			// If no connection has arrived yet, the service is bound with the same intent and
			// onServiceConnected refreshes the controls; otherwise they are refreshed at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// The lookup is cancelled so its callbacks do not post dialog work after the activity is
		// gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingTrackInfoItem = null;
		
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Dialog 2 is filled from the stored fields each time it is shown. Dialog 3 picks a lookup by
	 * track type: live streams use MetadataTask, assets use AssetInfoTask on an opened file
	 * descriptor, and other tracks use FileInfoTask on the uri.
	 */
	@Override
	protected void onPrepareDialog(int id,Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case 2: {	// Track Info dialog
			updateTrackInfoFields();
			break;
		}
		
		case 3: {	// Retrieving track info
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Internet stream
					
					// Skip the lookup if this URL was last found to be bad
					String urlString = item.uri;
					// A stream whose uri matches lastBadHtml is shown with empty metadata and no
					// lookup; a null uri also takes this path, since isDifferentBadHtml returns
					// false for null.
					if (!isDifferentBadHtml(urlString)) {
						showTrackInfo(item, ShoutcastInfo.empty());
						break;
					}

					pendingTrackInfoItem = item;
					MetadataTask task = new MetadataTask(new MetadataTask.TrackLookupListener() {

						@Override
						public void onShoutcastInfo(ShoutcastInfo info) {
							onMetadata(info);
						}
						public void onMetadata(ShoutcastInfo info) {
							showTrackInfo(item, info);
						}
					});
					trackInfoTask = task;
					task.execute(new String[] {item.uri});
					break;
				}
				
				// Local file
				pendingTrackInfoItem = item;
				// Shared by the asset and file lookups; it turns the found tags into the dialog
				// fields, using the track's own title when the tag title is missing or empty.
				TrackDetailsListener listener = new TrackDetailsListener() {
					
					@Override
					public void onTrackDetails(TrackDetails details) {
						// A track that can't be read has no tags.
						TrackDetails tags = details != null ? details : new TrackDetails();
						onTrackInfo(tags.title, tags.artist, tags.album, tags.year);
					}
					public void onTrackInfo(final String title, final String artist, final String album, final String year) {
						// The task and pending item are cleared before the post, so a recreation
						// in between does not start the lookup again.
						trackInfoTask = null;
						pendingTrackInfoItem = null;

						if (handler != null) {
							// Dialog calls must run on the main thread, so the result is applied
							// through the handler: the progress dialog is removed, the fields are
							// set with the scroll reset to 0, and dialog 2 is shown.
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									removeDialog(3);

									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					
					try {
						String url = item.uri;
						String folder = playlist.folder;
						// A non-empty playlist folder is put in front of the file name, so folder
						// "music" with uri "a.mp3" opens "music/a.mp3"; with no folder the uri
						// itself is opened.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
					} catch (IOException e) {
						// If the asset cannot be opened, the info dialog still appears, holding
						// only the playlist's own title and description.
						e.printStackTrace();
						
						trackInfoTask = null;
						pendingTrackInfoItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									removeDialog(3);
									showTrackInfo(item, ShoutcastInfo.empty());
								}
							});
						}
					}
					
					break;
				}
				
				FileInfoTask task = new FileInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[] {item.uri});
			} else {
				// With no pending item there is nothing to look up, so the progress dialog is just
				// removed.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
		}
	}

	/**
	 * Turns a stream lookup result into the info dialog fields on the main thread. Only the title,
	 * the stream status text and the description are filled; artist, album and year are blanked
	 * because a stream provides none.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);

					String trackTitle ="";
					String shoutcastText = "";

					// The result is compared by reference with ShoutcastInfo.empty(), and only a
					// different object gets the stream details.
					if (info != null && info != ShoutcastInfo.empty()) {
						final String LINE_SEPARATOR = System.getProperty("line.separator");
						// A non-empty song title is added below the station title after a blank
						// line, so station "Radio" playing "Tune" shows Radio, a blank line, then
						// Tune, using the platform line separator.
						trackTitle = info.getSongTitle().length() > 0 ? item.title + LINE_SEPARATOR + LINE_SEPARATOR + info.getSongTitle() : item.title;

						// The status text lists online or offline, then current and unique
						// listeners, peak listeners, the listener limit and the bitrate, one per
						// line.
						shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastText += LINE_SEPARATOR + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						shoutcastText += LINE_SEPARATOR + getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcastText += LINE_SEPARATOR + getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcastText += LINE_SEPARATOR + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackTitle = item.title;
					}

					trackInfoTitle = trackTitle;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcastText;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isDifferentBadHtml(item.uri);
				}
			});
		}
	}

	// Hooks of the track-info helpers Audio58842_TrackLookupListener, _TrackDetailsCallback and
	// _TrackInfoRunnable.
	static void handleTrackLookup(Audio58842 activity, AudioItem item, ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}

	/**
	 * Clears the task and pending item the same way a finished lookup does.
	 */
	static void resetTrackInfo(Audio58842 activity) {
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
	}

	// Fills the track info view from the fields, as onPrepareDialog does when dialog 2 is shown.
	static void updateTrackInfoFields(Audio58842 activity) {
		activity.updateTrackInfoFields();
	}

	/**
	 * Each of the artist, album, year, stream and description sections is shown, with its heading
	 * and divider, only when its text is non-empty, and hidden as a whole otherwise; the title
	 * falls back to track_has_no_title. Nothing happens unless the dialog is marked as showing and
	 * its view exists.
	 */
	void updateTrackInfoFields() {
		if (showingTrackInfo && trackInfoView != null) {
			TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
				
			View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			View artistLineView = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.GONE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}

			View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
			View albumLineView = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.VISIBLE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.GONE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}

			View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.VISIBLE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.GONE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}

			View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.GONE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}

			View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.VISIBLE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the new text is laid out, which
						// lets a restored trackInfoScrollY reach text that was not measured yet.
						scrollView.post(new Runnable() {
								
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.GONE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
	}

	static void prepareTrackInfoDialog(Audio58842 activity) {
		// A zero offset makes the next fill of the info dialog start at the top.
		activity.trackInfoScrollY = 0;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu subMenu;
		
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				int checkedMenuItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				
				item = subMenu.findItem(checkedMenuItem);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				// OFF and any mode not listed fall through to the repeat-off entry.
				int checkedMenuItem = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					checkedMenuItem = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS: 
					checkedMenuItem = R.id.repeat_mode_all;
					break;
					
				default:
					break;
				}
				
				item = subMenu.findItem(checkedMenuItem);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Reads the mode saved by applyRepeatMode, defaulting to OFF; a stored string that is not a
	 * RepeatMode name makes valueOf throw.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
			return mode;
		}
		
		return null;
	}
	
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
			return mode;
		}
		
		return null;
	}
	
	/**
	 * The lookup order is saved preference, then the activity's playlist, then the service, then
	 * OFF. Because the preference read already defaults to OFF, the later sources are used only
	 * when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;
	}
	
	/**
	 * Same lookup order as getRepeatMode, ending with SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	/**
	 * Scrolls back to the first fully visible row stored by saveListPosition in the activity's
	 * default preferences, or to row 0 when nothing was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	private void saveListPosition() {
		if (layoutManager != null) {
			// When no row is fully visible, as with an empty list, NO_POSITION is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor dataEditor = preferences.edit();
				if (dataEditor != null) {
					dataEditor.putInt("listIndex", listIndex);
					// The playlist's playback state name and current index are stored alongside
					// the scroll position.
					if (playlist != null) {
						dataEditor.putString("playerState", playlist.playbackState.name());
						int trackIndex = playlist.getCurrentIndex();
						dataEditor.putInt("currentTrack", trackIndex);
					}
					
					// commit writes synchronously, so the position is on disk before the activity
					// is paused further.
					dataEditor.commit();
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();
		configRetained = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are rechecked: an EXPANDED status starts a fresh expansion, a
		// SAVED status loads the file with the 24-hour maximum age, and any other status is left
		// alone.
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Audio58842_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type preference is reread on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Both services are bound inside one guard, so a start that follows a stop without a
		// connection in between binds them again, while a repeated start with the flags still set
		// does not.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			
			Intent serviceIntent = new Intent("com.mivorio.dev452380.app450696.audio.action.START",
					null,
					this,
					AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev452380.app450696.extra.PLAYER_TYPE", 0);
			
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev452380.app450696.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only while its field is null; onStop unregisters it and
		// clears the field, so the pairs stay balanced.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app450696.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev452380.app450696.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev452380.app450696.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev452380.app450696.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev452380.app450696.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app450696.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev452380.app450696.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app450696.Audio58842.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev452380.app450696.Audio58842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev452380.app450696.Audio58842.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev452380.app450696.Audio58842.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev452380.app450696.Audio58842.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Until the service connects this shows the stopped, no_track state, because
		// refreshPlayerUi treats a null service that way.
		refreshPlayerUi();
	}
	
	/**
	 * Rebuilds the controls from the service. Without a service or with another playlist playing,
	 * everything resets to zero and no_track; otherwise the seek range, title, position and
	 * duration come from the service, the updater starts if playing, and a fresh seek listener is
	 * installed.
	 */
	private void refreshPlayerUi() {
		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseVisibility(false);
				
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));

				resetCurrentTimeView();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// Max
					seekBar.setMax(audioService.getDuration());
					
					// Title
					if (titleView == null || currentTitle == null || currentTitle.equals(getString(R.string.no_track))) {
						// The service's text replaces the title only when no title view is cached
						// yet or the title is empty or no_track, so an error message or a blanked
						// title stays until a broadcast changes it.
						setTrackTitleText(audioService.getNowPlayingText());
					}
					
					// Seek progress
					int currentPosition = audioService.getCurrentPosition();
					
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						
						setCurrentTimeText(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					// Duration
					int duration = audioService.getDuration();
					// A duration of -1 from the service shows as 0:00.
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service still plays this
						// playlist; the time label follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Nothing to do
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Nothing to do
					}
				});
				
				updatePlayPauseVisibility(audioService.isPlaying());
			}
		}
	}
	
	/**
	 * Stops the blinker and forces the time view visible, because the blinker may have left it
	 * hidden.
	 */
	private void resetCurrentTimeView() {
		// Reset if blinker was running
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The label is looked up lazily on first use and kept for later calls.
	 */
	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}
	
	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}
	
	private void setTrackTitleText(String titleText) {
		// The text is recorded before the view lookup, so saved state and the no_track comparisons
		// see it even when the view is not found.
		currentTitle = titleText;
		
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(titleText);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// An expandable playlist is saved on every stop unless the manager is already saving.
		if (playlistExpandable && !Audio58842_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}
		
		// Cancelling the cache task stops its loop at the next track boundary.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// A bind still pending is undone too, and both flags are reset together so onStart binds
		// again.
		if (bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// The cached title and seek views are cleared so the next start looks them up again.
		titleView = null;
		seekBar = null;
		
		// The refresh progress is collapsed and its pending request dropped while the activity is
		// stopped.
		hideRefreshAction();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putInt("AutoPlayTrack", autoPlayTrackIndex);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is saved and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", currentTitle);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system write-settings screen: with the permission granted, the stored
		// request continues to the storage permission step; without it, the request is dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSystemSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestSoundSetting(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// ORDER: These must go after the inflater
		if (showShareMenuItem) {
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			
			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				mi.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only when a manager-driven playlist can be refreshed, and a
		// progress display requested before the menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Expands the refresh item's action view; if the menu has not been created yet, the request is
	 * stored in startProgressWhenReady for onCreateOptionsMenu to replay.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
			
		case R.id.shuffle_mode_off:
			applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
			
		// The repeat entries act and are reported handled only while a playlist exists; otherwise
		// the superclass receives the selection.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
			
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
			
		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio58842.this, audioService.getClass());
				startService(serviceIntent);
			}
			
			result = true;
			break;
			
		case R.id.refresh:
			// The scroll position is saved first so the list can return to it after the expanded
			// playlist replaces the adapter's data.
			saveListPosition();
			expandPlaylist();
			result = true;
			
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
			
		case R.id.share: {
			result = true;
			
			String trackText = "";
			// With a track in the service, the share text is the listening_to string around the
			// now-playing text, followed by the current item's uri when it has a shareable link;
			// otherwise it is built from the playlist's current item.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					trackText = getString(R.string.listening_to, trackTitle);
				}
				
				// Append the podcast URL
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableLink()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}

					trackText += currentItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackText = buildNowPlayingText(playlist.getCurrentItem());
				}
			}
			
			// When no track text can be built, the app name fills the listening_to string instead.
			if (trackText.length() == 0) {
				trackText = getString(R.string.listening_to, AppHelper.getAppName(this, appNameIndex));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
			
			startActivity(shareIntent);
			break;
		}

		default:
			break;
		}
		
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	/**
	 * Builds the share text. For example, title "Song", artist "A" and year "1999" give "Song (A,
	 * 1999)", followed by a space and the path when the item has a web address. Without a title
	 * the path alone is used, and the result is wrapped in the listening_to string unless empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackName = "";
		if (item != null) {
			String text = item.title;
			if (text != null && text.length() > 0) {
				trackName = text;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				// Album only gives "Song (Best)", and album with year gives "Song (Best, 1999)";
				// with none of the three, no parentheses are added.
				if (hasArtist || hasAlbum || hasYear) {
					trackName += " (";
					
					if (hasArtist) {
						trackName += artist;
						
						if (hasAlbum) {
							trackName += ", " + album;
						}
						if (hasYear) {
							trackName += ", " + year;
						}
					} else if (hasAlbum) {
						trackName += album;
						if (hasYear) {
							trackName += ", " + year;
						}
					} else if (hasYear) {
						trackName += year;
					}
					
					trackName += ")";
				}
				
				if (item.hasShareableLink()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					
					trackName += item.uri;
				}
			} else {
				text = item.uri;
				if (text != null && text.length() > 0) {
					trackName = item.uri;
				}
			}
		}
		
		trackName = trackName.length() > 0 ? getString(R.string.listening_to, trackName) : trackName;
		return trackName;
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		
		// Ids are compared in turn instead of in a switch; each branch returns once its button is
		// handled.
		int viewId = view.getId();
		
		int elementId = R.id.play;
		if (viewId == elementId) {
			if (audioService != null) {
				// Play hands the activity's playlist to the service and plays the playlist's
				// current index, or index 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio58842.this, audioService.getClass());
				
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				serviceIntent.putExtra("com.mivorio.dev452380.app450696.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.mivorio.dev452380.app450696.extra.PLAYER_TYPE", 0);
				
				startService(serviceIntent);
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}

			return;
		}
		
		elementId = R.id.pause;
		if (viewId == elementId) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio58842.this, audioService.getClass());
				startService(serviceIntent);
			}
			
			return;
		}
		
		elementId = R.id.stop;
		if (viewId == elementId) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio58842.this, audioService.getClass());
				startService(serviceIntent);
			}
			
			return;
		}
		
		elementId = R.id.prev;
		if (viewId == elementId) {
			// When the service plays this list, it moves to the previous track itself; otherwise
			// only the local selection moves back and the rows are redrawn, without starting
			// playback. isPlayingThisPlaylist also guarantees the service is non-null here.
			if (isPlayingThisPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getRewindAction(), null, Audio58842.this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			return;
		}
		
		elementId = R.id.next;
		if (viewId == elementId) {
			if (isPlayingThisPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getSkipAction(), null, Audio58842.this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			return;
		}
		
		elementId = R.id.indicator_shuffle;
		if (viewId == elementId) {
			// The button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
			// state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			
			return;
		}
		
		elementId = R.id.indicator_repeat;
		if (viewId == elementId) {
			Playlist.RepeatMode mode = getRepeatMode();

			// Each press moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
			// toast for the new mode.
			switch (mode) {
			case OFF:
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
				
			case ONE_TRACK:
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
				
			case ALL_TRACKS:
				applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
				
			default:
				break;
			}
			
			return;
		}
	}
	
	/**
	 * Applies the mode to the local playlist, shuffling it when SHUFFLE is chosen, then to the
	 * service's playlist, updates the icon, stores the mode under PLAYLIST_MODE and shows the
	 * optional message.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode mode, String userMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist sharedPlaylist = null;
		if (audioService != null) {
			sharedPlaylist = audioService.getPlaylist();
		}
		if (sharedPlaylist != null) {
			sharedPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled only when there is no local playlist or
				// hasSameOrder reports that its order differs from the local one.
				if (playlist == null || !sharedPlaylist.hasSameOrder(playlist)) {
					sharedPlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(mode);

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor dataEditor = preferences.edit();
			if (dataEditor != null) {
				dataEditor.putString("PLAYLIST_MODE", mode.name());
				dataEditor.commit();
			}
		}
		
		if (userMessage != null && userMessage.length() > 0) {
			showToast(userMessage);
		}
	}
	
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			Resources resources = getResources();
			int color;
			// SEQUENTIAL gets the plain shuffle icon with the inactive tint; SHUFFLE keeps the
			// current drawable with the active tint.
			switch (mode) {
			case SEQUENTIAL: {
				shuffleIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveTint;
				break;
			}

			case SHUFFLE: {
				color = activeTint;
				break;
			}

			default: {
				shuffleIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			}
			
			shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			
		case REQUEST_CODE_WRITE_EXTERNAL_NOTIFICATION:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			
		case REQUEST_CODE_WRITE_EXTERNAL_ALARM:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Applies the manager service's results: a loaded or expanded playlist replaces the activity's
	 * list, a missing saved file starts an expansion, and an expansion error hides the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev452380.app450696.Audio58842.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old list; a service with no playlist counts as playing this list.
				boolean serviceIsPlayingCurrentList = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// Use the shared playlist
				Playlist sharedPlaylist = Audio58842_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					// The loaded list takes the modes this activity has saved, not the ones stored
					// with it.
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// A freshly loaded list is written back at once through the manager.
					savePlaylistFile();
					
					if (serviceIsPlayingCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					refreshPlayerUi();
					if (audioService != null &&
							isPlayingThisPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev452380.app450696.Audio58842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev452380.app450696.Audio58842.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceIsPlayingCurrentList = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// Use the shared playlist
				Playlist sharedPlaylist = Audio58842_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (serviceIsPlayingCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				hideRefreshAction();
			} else if (!"com.mivorio.dev452380.app450696.Audio58842.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev452380.app450696.Audio58842.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
						
					default:
						break;
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
				
			if ("com.mivorio.dev452380.app450696.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev452380.app450696.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * False whenever the service or the playlist is missing, so callers that pass this check can
	 * use both without further null checks.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	// Hands the loaded playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist.prepare runs before the two lists are compared.
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service playing a different playlist is left untouched, and the method
					// returns without handing the new list over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					
					// The service's own index is kept if its item matches the service's current
					// track; otherwise the track is searched in the new list by item, then by uri.
					// For example, if the service points at index 4 but its current track sits at
					// index 2 of the new list, index 2 is selected.
					int selectedIndex = servicePlaylist.getCurrentIndex();
					if (selectedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							selectedIndex = newPlaylist.indexOf(serviceItem);
							if (selectedIndex == -1) {
								selectedIndex = newPlaylist.indexOf(serviceItem.uri);
							}
						} else {
							selectedIndex = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(selectedIndex)) {
						newPlaylist.setCurrentIndex(selectedIndex);
					}
				}
				// The new list takes the service's playback state so rows show the correct playing
				// or paused state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Publishes an empty playlist shell carrying the key, type, modes and owner as the shared
	 * playlist, then asks the manager to expand the four resource arrays into it and save the
	 * result; completion arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.mivorio.dev452380.app450696.Audio58842.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio58842_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio58842/playlist_7";
		expander.type = Playlist.PlaylistType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio58842_PlaylistManager.setSharedPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILES_RES_ID", R.array.Audio58842_track_files);
		expandIntent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio58842_track_titles);
		expandIntent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio58842_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio58842_track_types);
		expandIntent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME", "Audio58842_playlist.json");
		expandIntent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		
		showRefreshAction();
	}

	/**
	 * The shared playlist is set before the save request is sent so the manager service finds the
	 * list it is asked to write.
	 */
	private void savePlaylistFile() {
		Intent saveIntent = new Intent(
				"com.mivorio.dev452380.app450696.Audio58842.PlaylistManager.action.SAVE",
				null,
				this,
				Audio58842_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME", "Audio58842_playlist.json");
		Audio58842_PlaylistManager.setSharedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * True only for a non-null address that differs from lastBadHtml; with lastBadHtml still null,
	 * any non-null address returns true.
	 */
	private boolean isDifferentBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			Resources res = getResources();
			int color;
			// OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon
			// and ALL_TRACKS the plain icon, both with the active tint.
			switch (mode) {
			case OFF:
				repeatView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveTint;
				break;

			case ONE_TRACK:
				repeatView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeTint;
				break;
				
			case ALL_TRACKS:
				repeatView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = activeTint;
				break;
				
			default:
				repeatView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	@Override
	public void onItemClick(int index) {
		// A negative index, such as a row with no adapter position, is ignored.
		if (index < 0) {
			return;
		}

		playTrackAt(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Group ids for the track context menu; each entry's item id is the track index, so
	 * onContextItemSelected reads the action from getGroupId and the track from getItemId.
	 */
	private static final int MENU_GRP_RINGTONE = 1;
	private static final int MENU_GRP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GRP_ALARM_SOUND = 3;
	private static final int MENU_GRP_SHARE = 4;
	private static final int MENU_GRP_TRACK_INFO = 6;
	private static final int MENU_GRP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GRP_DOWNLOAD = 12;
	private static final int MENU_GRP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GRP_PLAY = 14;
	private static final int MENU_GRP_PLAY_NOW = 15;
	private static final int MENU_GRP_PAUSE = 16;
	private static final int MENU_GRP_STOP = 17;
	private static final int MENU_GRP_RESET_POSITION = 18;
	private static final int MENU_GRP_DELETE_CACHE = 19;
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// No menu entries are added for an invalid index or a missing playlist; the track info
		// entry needs a readable item, and the ringtone entry needs a device with phone service.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			
			if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

				menu.add(MENU_GRP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
			
			if (allowRingtone && hasPhoneService()) {
				menu.add(MENU_GRP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (allowNotificationSound) {
				menu.add(MENU_GRP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (allowAlarmSound) {
				menu.add(MENU_GRP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (allowShare) {
				menu.add(MENU_GRP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		
		int groupId = item.getGroupId();
		
		// Showing dialog 3 makes onPrepareDialog start the lookup for the stored item.
		if (groupId == MENU_GRP_TRACK_INFO) {
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null) {
					pendingTrackInfoItem = trackItem;
					showDialog(3);
				}
			}
			return true;
		}
		
		Intent intent = null;
		
		Intent serviceIntent;

		switch (groupId) {
		case MENU_GRP_RINGTONE:
			if (allowRingtone) {
				// If system settings can be written, the storage permission step follows directly;
				// otherwise the user is first sent to the write-settings screen, and
				// onActivityResult resumes the request.
				if (canWriteSystemSettings()) {
					requestSoundSetting(REQUEST_CODE_WRITE_EXTERNAL_STORAGE, index);
				} else {
					requestWriteSettingsAndSet(REQUEST_CODE_WRITE_EXTERNAL_STORAGE, index);
				}
			}
			break;

		case MENU_GRP_NOTIFICATION_SOUND:
			if (allowNotificationSound) {
				if (canWriteSystemSettings()) {
					requestSoundSetting(REQUEST_CODE_WRITE_EXTERNAL_NOTIFICATION, index);
				} else {
					requestWriteSettingsAndSet(REQUEST_CODE_WRITE_EXTERNAL_NOTIFICATION, index);
				}
			}
			break;

		case MENU_GRP_ALARM_SOUND:
			if (allowAlarmSound) {
				if (canWriteSystemSettings()) {
					requestSoundSetting(REQUEST_CODE_WRITE_EXTERNAL_ALARM, index);
				} else {
					requestWriteSettingsAndSet(REQUEST_CODE_WRITE_EXTERNAL_ALARM, index);
				}
			}
			break;

		case MENU_GRP_SHARE:
			if (allowShare) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// An empty track text falls back to the listening_to string around the app
						// name.
						String trackName = buildNowPlayingText(audioItem);
						String message = trackName.length() == 0
								? getString(R.string.listening_to, AppHelper.getAppName(this, appNameIndex))
								: trackName;

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		case MENU_GRP_DOWNLOAD_AND_PLAY: {
			if (playlist == null) {
				break;
			}

			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
				// Separate request codes for the play and load PendingIntents keep the system from
				// merging them with earlier PendingIntents that share a code.
				int requestCode = RequestCodes.next();
				Playlist currentPlaylist = playlist;
				String title = audioItem.title;

				// The play intent names the track index, the playlist id, the manager's action
				// prefix, an optional title and a PendingIntent to reload the playlist file, and
				// is handed to the cache service wrapped as a PendingIntent along with the
				// download.
				Intent playIntent = new Intent("com.mivorio.dev452380.app450696.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.mivorio.dev452380.app450696.extra.TRACK_INDEX", index);
				playIntent.putExtra("com.mivorio.dev452380.app450696.extra.PLAYER_TYPE", 0);
				if (currentPlaylist != null) {
					playIntent.putExtra("com.mivorio.dev452380.app450696.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				playIntent.putExtra("com.mivorio.dev452380.app450696.extra.PLAYLIST_MANAGER_PREFIX", Audio58842_PlaylistManager.getActionPrefix());

				if (title != null && !title.isEmpty()) {
					playIntent.putExtra("com.mivorio.dev452380.app450696.extra.TITLE", title);
				}

				Intent playlistLoadIntent = Audio58842_PlaylistManager.createLoadIntent(this, "Audio58842_playlist.json");
				playIntent.putExtra("com.mivorio.dev452380.app450696.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

				PendingIntent autoplayIntent = PendingIntent.getService(
						this,
						requestCode,
						playIntent,
						0);
				if (autoplayIntent != null) {
					// With the cache service bound the download is requested directly; otherwise a
					// DOWNLOAD intent starts the service with the same uri and autoplay intent.
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
					} else {
						serviceIntent = new Intent(
								"com.mivorio.dev452380.app450696.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev452380.app450696.extra.FROM_URI", audioItem.uri);
						serviceIntent.putExtra("com.mivorio.dev452380.app450696.extra.AUTOPLAY", true);
						serviceIntent.putExtra("com.mivorio.dev452380.app450696.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(serviceIntent);
					}

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;
		}

		case MENU_GRP_DOWNLOAD: {
			if (playlist == null) {
				break;
			}

			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
				if (audioCacheService != null) {
					audioCacheService.download(audioItem.uri);
				} else {
					serviceIntent = new Intent(
							"com.mivorio.dev452380.app450696.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					serviceIntent.putExtra("com.mivorio.dev452380.app450696.extra.FROM_URI", audioItem.uri);
					serviceIntent.putExtra("com.mivorio.dev452380.app450696.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
			}
			break;
		}

		case MENU_GRP_CANCEL_DOWNLOAD: {
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		}

		case MENU_GRP_PLAY:
		case MENU_GRP_PLAY_NOW:
			playTrackAt(index);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;

		case MENU_GRP_PAUSE:
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service holds.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				serviceIntent = new Intent(audioService.getPauseAction(), null, Audio58842.this, audioService.getClass());
				startService(serviceIntent);
			}
			break;

		case MENU_GRP_STOP:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				serviceIntent = new Intent(audioService.getStopAction(), null, Audio58842.this, audioService.getClass());
				startService(serviceIntent);
			}
			break;

		case MENU_GRP_RESET_POSITION: {
			if (audioService != null && playlist != null) {
				boolean positionReset = false;

				// For the current track the service seeks to 0 and the stored progress is cleared;
				// for any other track only the stored progress is cleared, which needs the cache
				// service bound. Rows are redrawn only after a reset happens.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(index), 0);
					}
					positionReset = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getItemUri(index), 0);
					positionReset = true;
				}

				if (positionReset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}

		case MENU_GRP_DELETE_CACHE: {
			if (playlist == null) {
				break;
			}

			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				// Without a bound cache service, the deletion is sent as a DELETE intent carrying
				// the track's uri.
				if (audioCacheService == null) {
					serviceIntent = new Intent(
							"com.mivorio.dev452380.app450696.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					serviceIntent.putExtra("com.mivorio.dev452380.app450696.extra.FROM_URI", audioItem.uri);
					startService(serviceIntent);
				} else {
					audioCacheService.deleteCache(audioItem.uri);
				}
			}
			break;
		}

		default:
			return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Pushes the mode to the service and the local playlist, redraws the icon, stores it under
	 * REPEAT_MODE and shows the optional message.
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIcon(mode);

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor dataEditor = preferences.edit();
			if (dataEditor != null) {
				dataEditor.putString("REPEAT_MODE", mode.name());
				dataEditor.commit();
			}
		}
		
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}
	
	private void showToast(String message) {
		if (message == null || message.length() == 0) {
			return;
		}

		// One Toast is created lazily and reused, so each new message replaces the text of that
		// same toast.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}
	
	private boolean canWriteSystemSettings() {
		// Before API 23 writing system settings needs no runtime grant, so this returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}
	
	/**
	 * Stores the request, then either asks for the storage permission, after an explanation dialog
	 * when the system advises one, with the answer going to onRequestPermissionsResult, or, with
	 * the permission already held, sets the sound at once and clears the stored request.
	 */
	private void requestSoundSetting(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The dialog path asks with the stored request code, which
									// onRequestPermissionsResult maps back to the sound type.
									ActivityCompat.requestPermissions(Audio58842.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
									
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}
		
		switch (requestCode) {
		case REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
			setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
			
		case REQUEST_CODE_WRITE_EXTERNAL_NOTIFICATION:
			setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
			
		case REQUEST_CODE_WRITE_EXTERNAL_ALARM:
			setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
			
		default:
			break;
		}
		
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	private void requestWriteSettingsAndSet(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		// Confirming opens the system screen for this package's write-settings permission with
		// request code 50, which onActivityResult checks; declining or cancelling clears the
		// stored request.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev452380.app450696"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
							break;
							
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}
	
	/**
	 * The same click listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(msg)
		.setPositiveButton(android.R.string.ok, onClickListener)
		.setNegativeButton(android.R.string.cancel, onClickListener)
		.setOnCancelListener(onCancelListener)
		.create()
		.show();
	}
	
	private void updatePlayPauseVisibility(boolean isPlaying) {
		// The pause button appears only while playing this activity's playlist; in every other
		// case the play button shows, and exactly one of the two is visible.
		boolean showPlayButton = true;
		if (isPlaying && isPlayingThisPlaylist()) {
			showPlayButton = false;
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setVisibility(showPlayButton ? View.VISIBLE : View.GONE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(showPlayButton ? View.GONE : View.VISIBLE);
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int manualDarkColor, int tintColor) {
		// -1 means no manual dark colour, in which case the controls' background is left
		// unchanged.
		if (manualDarkColor != -1) {
			toolbarColor = manualDarkColor;
			
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(tintColor);
	}
	
	/**
	 * A tint of -1 takes the active tint from the toolbar theme's text colour when that theme
	 * attribute exists, and otherwise keeps the current one. The inactive tint is that colour
	 * blended with the toolbar theme, or equal to it when there is no toolbar theme; the shuffle
	 * and repeat icons get the inactive tint here until their update methods re-tint them.
	 */
	private void applyThemeColors(int tintColor) {
		if (tintColor == -1) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			
			if (toolbarThemeId != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
				activeTint = tintColor;
			}
		} else {
			activeTint = tintColor;
		}
		
		inactiveTint = activeTint;
		
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		
		if (toolbarThemeId != 0) {
			inactiveTint = ThemeUtils.blendColor(ThemeUtils.getThemeStyle(this, toolbarThemeId), activeTint);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeTint);
		}
		
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeTint);
		}
		
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeTint);
		}
	}
	
	/**
	 * Checks in turn for mounted external storage, a valid playlist index, a non-live track and,
	 * for ringtones, phone service, showing a toast and stopping at the first failure; otherwise
	 * SetRingtoneService receives the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int trackIndex, int type) {
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(trackIndex)) {
				audioItem = playlist.getItem(trackIndex);
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				
				if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent serviceIntent = new Intent(this, SetRingtoneService.class);
				serviceIntent.putExtra("com.mivorio.dev452380.app450696.SetRingtoneService.AUDIO_ITEM", audioItem);
				serviceIntent.putExtra("com.mivorio.dev452380.app450696.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				serviceIntent.putExtra("com.mivorio.dev452380.app450696.SetRingtoneService.RINGTONE_TYPE", type);
				startService(serviceIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the three RingtoneManager types used here have a name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int res;
		
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			res = R.string.ringtone;
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			res = R.string.notification_sound;
			break;
			
		case RingtoneManager.TYPE_ALARM:
			res = R.string.alarm_sound;
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		
		return getString(res);
	}
	
	private boolean hasPhoneService() { 
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE, as on
		// a device without a phone radio, returns false.
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		
		return false;
	}
	
	private static boolean isStorageMounted() {
		// True only in the MEDIA_MOUNTED state; read-only or absent storage returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
