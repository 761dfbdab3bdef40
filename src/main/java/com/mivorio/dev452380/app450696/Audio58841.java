/*
 * An Android activity that lists the tracks of one playlist above a player bar (play/pause,
 * previous/next, seek bar, elapsed and total time, shuffle and repeat toggles) and drives playback
 * by sending intents to a bound AudioService. Audio58841_PlaylistManager loads, expands and saves
 * the playlist in a separate service, handing it over through its static current-playlist slot and
 * reporting back by local broadcast to PlaylistManagerReceiver. onStart binds the audio and cache
 * services and registers three receivers, and onStop undoes all of it. The service connection
 * reconciles this activity's playlist with the service's copy. Shuffle and repeat modes live in
 * SharedPreferences, which win over the playlist's own fields. Track context menus set a track as
 * a system sound through a permission round trip, share it, download it or open a track-info
 * dialog.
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
import android.support.v4.view.MenuItemCompat;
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
 * Serves as its own click listener for the player-bar buttons, and as the PlaylistAdapter's
 * row-click handler and context-menu builder, so all of this screen's user input arrives through
 * this class's methods.
 */
public class Audio58841 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean firstRun = true;
    /**
     * Static, so every instance of the screen shares one validator; isParentReachable asks it
     * whether this activity is valid for the "material" theme.
     */
    private static MivorioActivity.ThemeValidator themeValidator = new MivorioActivity.ThemeValidator();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Replaced from PodcastPreferences at every onStart, so STREAM holds only until the activity
     * first starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The activity's working playlist. It is swapped for the service's own instance when both
     * describe the same list, and for the manager's instance whenever a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast arrives, so other code must not keep an old reference to it.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects, so it never refers to a loader from a previous
     * binding.
     */
    private CacheLink pendingLoader;
    /**
     * This receiver and the other two are created and registered in onStart, then unregistered and
     * set back to null in onStop; a null value means "not registered" and lets onStart register
     * again.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * True when the track resources must be expanded through the playlist manager rather than
     * built in place. It decides whether onStop saves the playlist and whether onRestart reloads
     * or re-expands it, and it is carried across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is started once both the playlist and the service are available.
     * onServiceConnected and refreshPlaylistView each clear it after acting, so the start happens
     * at most once.
     */
    private boolean pendingPlaylistReload;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared by onPause.
     */
    private boolean retainingInstance;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop, so a sync never outlives the visible activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Asks for the refresh action view to be expanded as soon as the menu item exists.
     * showRefreshAction sets it when the menu is not built yet, and onCreateOptionsMenu acts on it
     * later.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is only true when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Null whenever the options menu has not been built or the refresh item was removed;
     * showRefreshAction and hideRefreshAction check for that.
     */
    private MenuItem refreshMenuItem;
    /**
     * -1 until onCreate looks up the index through AppHelper; it is used to name the app in share
     * texts that have no track detail.
     */
    int appNameIndex = -1;
    /**
     * Which sound a pending "set as" request is for: 1 ringtone, 2 notification, 3 alarm, -1 none.
     * The same number serves as the runtime permission request code, so onRequestPermissionsResult
     * can tell the three apart.
     */
    private int pendingPermissionType = -1;
    /**
     * Row index kept while a permission round trip is in progress; -1 means nothing is pending. It
     * is reset together with pendingPermissionType.
     */
    private int pendingTrackIndex = -1;
    /**
     * Row to start playing, taken from the launching intent's "AutoPlayTrack" extra or from saved
     * state; -1 means none. Whichever of onServiceConnected or refreshPlaylistView runs with both
     * playlist and service ready consumes it.
     */
    private int autoPlayIndex = -1;
    private Toast toast = null;
    private String statusText;
    private int toolbarColor;
    /**
     * This and inactiveColor are placeholders until applyThemeColors derives both from the toolbar
     * theme; the shuffle and repeat indicators switch between the two.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound tracks the live connection, while bindPending records that bindService has been
     * called. onStart checks both so it does not bind twice, and only onStop clears bindPending
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean cacheServiceBound;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled on every blinker tick, so successive ticks alternate between hiding and showing the
     * elapsed time.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted here run on the UI
     * thread even when a background info task triggers them.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Recorded once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Inflated by onCreateDialog for dialog 2. updateTrackInfoViews and onSaveInstanceState find
     * the dialog's widgets through it.
     */
    private View trackInfoView;
    /**
     * The trackInfo* fields hold what dialog 2 shows. onSaveInstanceState writes them out and
     * onCreate reads them back, so an open dialog shows the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while dialog 3 is up. It is saved as
     * "GettingTrackInfo", and onCreate treats a restored non-null value as info still being
     * fetched.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. Cancelling dialog 3 or destroying the activity cancels it, and
     * showTrackInfo and resetTrackInfo clear it once it reports back.
     */
    TrackInfoTask infoTask;
    /**
     * The uri of the last live stream whose lookup returned ShoutcastInfo.empty(); isNewBadHtml
     * returns false for it, so that stream is not fetched again. Being volatile, a write from
     * another thread is visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be filled. Its OK button and cancel clear it, and
     * updateTrackInfoViews does nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Bridges bind events from AudioService into the activity. On connect it takes the service
     * instance, refreshes the player bar, and settles which Playlist object the service and
     * activity share before any pending autoplay runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; get() can yield null, which is
            // why later steps test audioService before use.
            final ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshes the bar now that position, duration and the now-playing text can be read.
            updateSeekBar();

            // Restarts the paused-time blink, since a paused state that began while unbound never
            // reached the receiver.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays an equivalent playlist, the activity adopts
                    // the service's instance so current index and playback state are shared, not
                    // copied. A different non-empty playlist in the service is left alone and
                    // playback there continues.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's playlist.
                        playlist = servicePlaylist;
                        // Each hand-over of a playlist to the service in this class is followed by
                        // these two settings, so the service does not start anything by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Update the displayed tracks.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit autoplay track wins over the generic reload start at track 0. Both
                // flags are cleared here, so a later refreshPlaylistView does not start playback a
                // second time.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingPlaylistReload = false;
                } else if (pendingPlaylistReload) {
                    playTrackAt(0);
                    pendingPlaylistReload = false;
                }
            }
            // The indicators are drawn from the saved preferences, which may differ from the
            // service's modes until the user toggles them.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connect it loads the cache index and then selects this screen's cache file; the load
     * comes first, before the selection.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.selectCache("Audio58841_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Drops any loader tied to the connection that just ended.
            pendingLoader = null;
        }
    };
    // Blinks the current time while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Starting from blinkVisible false, the first tick hides the time and the next shows
            // it again, giving a one-on, one-off cycle for as long as BlinkController keeps
            // running the task.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 stands for "no position". It is passed straight to setProgress,
                // while the label shows 0:00 instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for a track, with album, artist and year in parentheses.
     */
    private String describeTrack(AudioItem audioItem) {
        // Example: title "Song", album empty, artist "Band", year "1999" gives "Song (Band,
        // 1999)", which then goes into the listening_to string. A title alone gives just the
        // title; with no title the uri is used; with no item or no text at all the empty string
        // comes back unformatted.
        String detail = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveYear = year != null && year.length() > 0;

            // The parenthesis is only opened when at least one of album, artist or year is
            // present, so a bare title never gets an empty "()".
            if (haveAlbum || haveArtist || haveYear) {
                detail = audioItem.title + " (";
                if (haveAlbum) {
                    detail += album;
                    if (haveArtist) {
                        detail = detail + ", " + artist;
                    }
                    if (haveYear) {
                        detail = detail + ", " + year;
                    }
                } else if (haveArtist) {
                    detail += artist;
                    if (haveYear) {
                        detail = detail + ", " + year;
                    }
                } else if (haveYear) {
                    detail += year;
                }
                detail += ")";
            } else {
                detail = audioItem.title;
            }

            // A shareable link is appended after a space, so the shared text ends with the track's
            // uri.
            if (audioItem.hasShareableLink()) {
                if (detail.length() > 0) {
                    detail += " ";
                }
                detail += audioItem.uri;
            }
        } else if (audioItem != null && audioItem.uri != null &&
                audioItem.uri.length() > 0) {
            detail = audioItem.uri;
        }

        // An empty result is returned as is rather than wrapped, so callers can test its length
        // and fall back to the app name.
        return detail.length() > 0 ? getString(R.string.listening_to, detail) : detail;
    }

    /**
     * Takes the context-menu group number (1 ringtone, 2 notification, 3 alarm) and a row index.
     * Both are stored first so the permission callbacks can finish the job later. If
     * WRITE_EXTERNAL_STORAGE is missing, it asks for it, with a rationale dialog when the system
     * suggests one, and returns; onRequestPermissionsResult then calls setAsRingtone.
     * Write-settings access must already have been checked by the caller.
     */
    private void setTrackAs(int ringtoneType, int position) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = position;

        int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio58841.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            default:
                                // Declining in the rationale dialog abandons the request, so stale
                                // values cannot be used by a later result.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
            return;
        }

        // Permission is granted:
        switch (ringtoneType) {
            // Maps the menu group to the RingtoneManager type that setAsRingtone and
            // getSetTypeLabel expect. Any other number sets nothing but still clears the pending
            // state below.
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist and accept it only if it
     * is no older than maxAgeMillis, for example 86400000 ms, which is 24 hours. The outcome
     * arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, not as a return value.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev452380.app450696.Audio58841.PlaylistManager.action.LOAD",
                null, this, Audio58841_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME", "Audio58841_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when a lookup finishes. Clearing infoTask and pendingItem first marks the lookup as
     * done, so a later save does not restore dialog 3. The dialog work is posted so it runs on the
     * UI thread whichever thread delivers the result.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    // Discards the progress dialog, so the next showDialog(3) builds a fresh one
                    // and onPrepareDialog starts a new lookup.
                    removeDialog(3);

                    String shoutcast = "";
                    // ShoutcastInfo.empty() is compared by identity, as a sentinel meaning no
                    // stream metadata. A null result is treated the same way.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String ls = System.getProperty("line.separator");
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ?
                                item.title + ls + ls + shoutcastInfo.getSongTitle() :
                                item.title;
                        shoutcast = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcast = shoutcast + ls +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                                        shoutcastInfo.uniqueListeners) +
                                ls + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                                ls + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                                ls + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so only title, Shoutcast and description
                    // sections can appear in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Fresh info starts scrolled to the top; only a restored dialog reuses a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // The track-info callbacks Audio58841_TrackLookupListener, _TrackDetailsCallback and
    // _TrackInfoRunnable reach the screen through these.
    static void showTrackInfo(Audio58841 activity, AudioItem item, ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    /**
     * Clears the lookup bookkeeping without touching any dialog.
     */
    static void resetTrackInfo(Audio58841 activity) {
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    /** Fills the info dialog's views from the fields, as onPrepareDialog does when dialog 2 is shown. */
    static void updateTrackInfoViews(Audio58841 activity) {
        activity.updateTrackInfoViews();
    }

    /**
     * Does nothing until dialog 2 has been inflated and the dialog is meant to be showing. The
     * title always shows, falling back to track_has_no_title. Each other section (artist, album,
     * year, Shoutcast, description) shows its heading, divider line and text only when its value
     * is non-empty, and otherwise all three are GONE so no empty heading is left.
     */
    void updateTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title));
            }
            View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeader != null) {
                    artistHeader.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeader != null) {
                    artistHeader.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            View albumHeader = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeader != null) {
                    albumHeader.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeader != null) {
                    albumHeader.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View yearHeader = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeader != null) {
                    yearHeader.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeader != null) {
                    yearHeader.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeader != null) {
                    shoutcastHeader.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeader != null) {
                    shoutcastHeader.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeader != null) {
                    descriptionHeader.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a posted runnable, after the current
                    // pass, so it is not set before the new description text is in place.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeader != null) {
                    descriptionHeader.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

        }
    }

    /** Only the scroll position: the callers have set, or are about to set, the info fields. */
    static void clearTrackInfoState(Audio58841 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the inactive colour, and SHUFFLE keeps the current icon
     * but tints it with the active colour. Any other value falls back to the inactive look and
     * returns early, because its tint is already applied.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The activity's playlist is always reshuffled when shuffle is turned on. The service's copy
     * is reshuffled only when hasSameOrder reports that it doesn't already match ours.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // A service playlist already in the same order as our freshly shuffled one is not
                // shuffled again, which keeps the two copies in step.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK shows the repeat-one icon active, and
     * ALL_TRACKS shows the plain icon active. The final tint after the switch uses the colour
     * chosen in each case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int color;

        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service first so playback obeys it at once, then to the playlist, the
     * indicator and the REPEAT_MODE preference that getRepeatMode reads back first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument (BUTTON_POSITIVE
     * or not). Back or touch-outside dismissal goes to cancelListener instead, so callers must
     * reset their pending state in both.
     */
    private void showPermissionDialog(String message,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button shows only when playback runs and the service holds this playlist; in every
     * other case play shows. When both buttons exist, exactly one of them is visible. The views
     * are looked up lazily because onCreate may run before the player layout is inflated.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean active = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, a file name is given, and a file exists at the
     * path the service maps that name to.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Returns true for any uri except null and the stream last recorded as giving no metadata.
     * onPrepareDialog uses it to skip a network lookup that already came back empty.
     */
    private boolean isNewBadHtml(String url) {
        if (url == null || url.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * From Android M on, writing system sound settings needs the user to switch on a per-app
     * toggle in the system settings screen. Request code 50 brings the user back through
     * onActivityResult, which rechecks the permission and resumes with the stored type and row.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev452380.app450696"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Moves the service's current track to the matching track of the loaded playlist
     * and hands that playlist to the service.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing without a service or a loaded playlist. When the service has no playlist it
        // receives the loaded one directly; when it holds a different list the method returns
        // early and the service keeps that list.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service still holds exactly the activity's previous playlist, the index
                // matching is skipped and only the playback state is copied before the hand-over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it still points at the item being
                    // played. Otherwise the item is looked up in the loaded list, first as an item
                    // and then by its uri. Example: old index 4 pointed elsewhere, the playing
                    // item sits at 2 in the loaded list, so index 2 is used; -1 from both lookups
                    // leaves the loaded index unchanged.
                    int positionInPlaylist = servicePlaylist.getCurrentIndex();
                    if (positionInPlaylist == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(positionInPlaylist), audioService.getCurrentItem())) {
                        AudioItem entry = audioService.getCurrentItem();
                        if (entry != null) {
                            positionInPlaylist = loadedPlaylist.indexOf(entry);
                            if (positionInPlaylist == -1) {
                                positionInPlaylist = loadedPlaylist.indexOf(entry.uri);
                            }
                        } else {
                            positionInPlaylist = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(positionInPlaylist)) {
                        loadedPlaylist.setCurrentIndex(positionInPlaylist);
                    }
                }
                // The loaded playlist inherits the service's playback state, so rows show playing
                // or paused correctly after the swap.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored. A single Toast is created once and its text replaced on
     * each call, so a new message takes the place of the old one.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * A textColor of -1 means "derive it from the toolbar theme". If the theme cannot be resolved
     * either, activeColor keeps its previous value. The inactive colour is a blend worked out from
     * the theme style and the active colour. Play, pause, previous, next and the text views get
     * the active colour, while the shuffle and repeat indicators start inactive until their update
     * methods tint them.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.blendColor(ThemeUtils.getThemeStyle(this, themeId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Takes a RingtoneManager type, not a menu group. The checks run in this order: external
     * storage mounted, a playlist, a valid row, not a live stream, and for ringtones a phone
     * radio; each failure ends with a toast. The work itself is handed to SetRingtoneService along
     * with the playlist folder, and its result comes back as a RINGTONE_SET or ERROR broadcast.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message =
                                getString(R.string.unable_to_set_live_stream,
                                        getSetTypeLabel(ringtoneType));
                        Toast.makeText(Audio58841.this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isTelephonyActive() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // No telephony, no ringtone:
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev452380.app450696.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev452380.app450696.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev452380.app450696.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message =
                    getString(R.string.unable_to_set_no_external_storage,
                            getSetTypeLabel(ringtoneType));
            Toast.makeText(
                    this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is cached after the first lookup; a missing view is skipped silently.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Moves the playlist's current index first, then reads the item from the adapter, whose
     * positions match playlist indexes. A position with no item ends here with nothing sent to the
     * service. The play intent goes through startService, not just the binding, and carries the
     * row as TRACK_INDEX.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev452380.app450696.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the cached title view makes the trackTitleView check in updateSeekBar true,
            // so the bar refreshes the title from the service's now-playing text.
            trackTitleView = null;
            // If not bound yet, the same intent is used to bind, and onServiceConnected refreshes
            // the bar later; otherwise it is refreshed now.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The view is found lazily, so the blink runnable and stopTimeBlink only act once this has run
     * at least once.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Lower-cases the prefix, so the value is always "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Takes RingtoneManager type constants, not the context menu group numbers 1 to 3. Any other
     * value throws IllegalArgumentException.
     */
    private String getSetTypeLabel(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(labelId);
    }

    /**
     * statusText keeps the text even when the view is missing. updateSeekBar and the service
     * receiver compare it with the no_track string, and it survives recreation through saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Places an empty AUTOMATIC playlist, built with this screen's key and the current modes, in
     * the manager's static slot. It then asks the manager to fill it from the four track resource
     * arrays and save it as JSON. The PLAYLIST_EXPANDED broadcast picks the result up, and the
     * refresh action spins until that broadcast or an ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev452380.app450696.Audio58841.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio58841_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio58841/playlist_6";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio58841_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio58841_track_files);
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio58841_track_titles);
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio58841_track_descriptions);
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio58841_track_types);
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME", "Audio58841_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved first row. Autoplay does not interrupt other playback: it starts only when the service
     * is stopped, or paused on a different playlist. Example: the service is paused on this same
     * playlist, so nothing starts, but autoPlayIndex is still cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_audio58841));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                // Track requested by the launching intent.
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameAsService)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // With no autoplay and no reload pending, there is nothing to start.
                if (!pendingPlaylistReload) {
                    return;
                }
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameAsService)) {
                    playTrackAt(0);
                }
            }
            pendingPlaylistReload = false;
        }
    }

    /**
     * Mode preferences live in one named file; list position and track are kept separately in the
     * activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev452380.app450696.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode returns null only when getPrefs gives null, so the playlist, then the
     * service, then OFF are consulted only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Resolves the mode in the same order as getRepeatMode: saved preference, then playlist, then
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Missing keys default to OFF. valueOf throws IllegalArgumentException if the stored
            // text is not a RepeatMode constant name.
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Missing keys default to SEQUENTIAL; as with repeat, a stored name that is not a
            // constant makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Reads the first-row index written by saveListState, defaulting to 0; nothing happens before
     * the layout manager exists.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION),
     * together with the playlist's state name and current index. commit() writes synchronously
     * before onPause returns.
     */
    private void saveListState() {
        int listIndex;
        if (layoutManager == null) {
            return;
        }
        listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True whenever the service holds a playlist equivalent to ours, whatever its playback state;
     * many UI paths use it to ignore service events about other playlists.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime write-settings permission, so writing counts as
        // allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean isTelephonyActive() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is assumed to have a phone, so the ringtone option
        // stays available.
        if (telephonyManager == null) {
            // No way to tell, assume there is a phone:
            return true;
        }
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu is not built yet, the flag stays set and onCreateOptionsMenu expands the item
     * later; otherwise the item is expanded now and the flag cleared.
     */
    private void showRefreshAction() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Clears the deferred request too, so a menu built afterwards does not spin.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call because onStop drops the reference. When the service
     * holds this playlist, the bar is enabled and filled from the service, and the progress
     * updater starts if playback is running. In every other case the bar, times, buttons and title
     * are reset to "no track" and the rows redrawn.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is only replaced when none is known or it still reads no_track, so a
                // message set by the receiver (for example an error) is not overwritten.
                if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String timeString;
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    timeString = TimeFormat.format(progress);
                } else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTime(timeString);
                // Reset before reading the duration, so an unknown duration of -1 shows 0:00
                // rather than the elapsed time.
                timeString = "0:00";

                progress = audioService.getDuration();
                if (progress != -1) {
                    timeString = TimeFormat.format(progress);
                }
                setTotalTime(timeString);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is set on each refresh. User drags seek only while the service still
            // holds this playlist, though the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        String timeString = TimeFormat.format(progress);
                        setCurrentTime(timeString);
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Places the current playlist in the manager's static slot before sending SAVE, the same
     * hand-off expandPlaylist uses.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev452380.app450696.Audio58841.PlaylistManager.action.SAVE",
                null, this, Audio58841_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME", "Audio58841_playlist.json");
        Audio58841_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinking of the current time and leaves it visible.
     */
    private void stopTimeBlink() {
        // Does nothing until currentTimeView has been looked up. When it runs, the time is left
        // visible, since the blinker might have stopped mid-cycle on a hidden tick.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu group encodes the action and the item id encodes the row position;
        // onContextItemSelected decodes both. The track-info entry needs a non-null item, and the
        // ringtone entry also needs a phone radio.
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isTelephonyActive()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio58841_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The theme validator decides whether the parent screen can be reached.
        return themeValidator.isValid(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen. The user may have come back without
     * granting access, so canWriteSettings is checked again. Only when both pending values are set
     * does setTrackAs resume, and it may still need the storage permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        setTrackAs(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();

        // Play hands our playlist to the service and starts it at the playlist's current index (0
        // without a playlist), with PLAYER_TYPE 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());

                int position = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev452380.app450696.extra.TRACK_INDEX", position);
                intent.putExtra("com.mivorio.dev452380.app450696.extra.PLAYER_TYPE", 0);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // With the service on this playlist, previous and next are sent to the service.
            // Otherwise only the playlist's current index moves and the rows are redrawn, without
            // starting playback.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(
                        audioService.getRewindAction(),
                        null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(
                        audioService.getSkipAction(),
                        null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes, reading the current one from preferences.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.RepeatMode mode;
            String toastMessage;

            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast naming the new mode.
            switch (repeatMode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    toastMessage = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    toastMessage = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    toastMessage = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }

            setRepeatMode(mode, toastMessage);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        // The item id carries the row position set in onCreateItemContextMenu.
        int position = item.getItemId();

        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 first make sure system settings are writable, going through the
            // settings screen if not; setTrackAs then handles the storage permission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setTrackAs(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setTrackAs(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setTrackAs(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                intent = null;
                if (shareContextEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Uses the same text as the options-menu share, falling back to
                            // "listening to" plus the app name when the track has nothing to
                            // describe.
                            String detail = describeTrack(audioItem);
                            if (detail.length() == 0) {
                                detail = getString(R.string.listening_to,
                                        AppHelper.getAppName(this, appNameIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, detail);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item is parked in pendingItem because showDialog(3) leads to
                        // onPrepareDialog, which reads it to start the lookup.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two separate request codes from RequestCodes.next keep the play
                        // PendingIntent and the reload PendingIntent from matching each other,
                        // since PendingIntents with equal intents and the same request code are
                        // treated as one.
                        int callbackId = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // Plays the track once it has been downloaded.
                        intent = new Intent(
                                "com.mivorio.dev452380.app450696.audio.action.PLAY",
                                null, this, AudioService.class);

                        intent.putExtra("com.mivorio.dev452380.app450696.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev452380.app450696.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev452380.app450696.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev452380.app450696.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio58841_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev452380.app450696.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that reloads this
                        // playlist's JSON through the manager.
                        Intent loadIntent =
                                Audio58841_PlaylistManager.createLoadIntent(this, "Audio58841_playlist.json");
                        intent.putExtra("com.mivorio.dev452380.app450696.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                callbackId, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service gets the download directly; otherwise the
                            // service is started with an intent carrying the same uri, autoplay
                            // flag and PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev452380.app450696.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev452380.app450696.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev452380.app450696.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev452380.app450696.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Live streams and non-downloadable items are skipped, leaving intent null
                        // so nothing is started.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                intent = new Intent(
                                        "com.mivorio.dev452380.app450696.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev452380.app450696.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev452380.app450696.extra.AUTOPLAY", false);
                            }
                        }
                    }
                }
                if (intent != null) {
                    startService(intent);
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(position);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop only apply when that row is the current track of the service's
                // playlist, so a context action on another row cannot stop unrelated playback.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updateUI = false;
                    // For the current track, playback seeks to 0 and its saved position is
                    // cleared. For another track, only the saved position is cleared, which needs
                    // the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        updateUI = true;
                    } else if (audioCacheService != null) {
                        // Not the current track: only reset its saved position.
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        updateUI = true;
                    }

                    if (updateUI) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletes the cached copy through the bound service when there is one, and
                        // otherwise starts the service with a DELETE intent for the uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.mivorio.dev452380.app450696.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev452380.app450696.extra.FROM_URI", audioItem.uri);
                        }
                    }
                }
                if (intent != null) {
                    startService(intent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The player controls are inflated from a ViewStub. With the inflated id set to NO_ID, the
        // inflated view keeps the id from its own layout. The buttons are wired after that, so
        // their lookups can succeed.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio58841_activity_title);

        ViewStub player = (ViewStub) findViewById(R.id.music_controls);
        if (player != null) {
            player.setLayoutResource(R.layout.music_controls);
            player.setInflatedId(View.NO_ID);
            if (player.inflate() == null) {
                player.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameIndex == -1) {
            appNameIndex = AppHelper.getAppNameIndex(this);
        }

        // True when track info is shown or still being fetched.
        boolean savedShowingTrackInfo;
        // Restores dialog and toolbar state. A saved pendingItem means a lookup was running, which
        // counts as showing track info when choosing the playlist age below.
        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                savedShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            savedShowingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // After a recreation the request still pending comes from the saved state.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1)
                    : savedInstanceState.getInt("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlaylistReload = false;
        // If the manager is idle: an expandable playlist is loaded from JSON (accepted up to a day
        // old, or with 0 when track info is involved) and arrives by broadcast, while a plain one
        // is built from resources at once and shown. If the manager is busy, its broadcast
        // delivers the playlist, and only the refresh spinner and flags are set here.
        if (!Audio58841_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio58841_track_types,
                    R.array.Audio58841_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a playlist up to a day old unless track info is involved.
                loadPlaylist(
                        (!showingTrackInfo && !savedShowingTrackInfo) ?
                                86400000L :
                                0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio58841/playlist_6";
                builder = builder.setResources(
                        this,
                        R.array.Audio58841_track_files,
                        R.array.Audio58841_track_titles,
                        R.array.Audio58841_track_descriptions,
                        R.array.Audio58841_track_types);
                builder.type = Playlist.PlaylistType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio58841_track_types,
                        R.array.Audio58841_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio58841_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text colour from the toolbar theme;
        // onToolbarSwatchReady may later pass a real colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track-info sheet, and its OK or cancel mark it closed so it is not
        // restored. Dialog 3 is an indeterminate progress dialog whose cancel also cancels the
        // running lookup and discards the dialog, so the next showDialog(3) starts afresh.
        Dialog dialog;
        AlertDialog.Builder builder = null;
        ProgressDialog progressDialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;

        }
        return dialog;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share item as an icon in the action bar:
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is started now.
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup and drops the service reference so callbacks arriving after
        // destruction find nothing to act on.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The shuffle choices leave handled false, so the superclass also sees the selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat choices apply only when a playlist exists; otherwise the event falls
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String detail = "";

                // Share text comes from the service's now-playing text plus a shareable link.
                // Without a track in the service it is built from the playlist's current item, and
                // if it is still empty, from the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        detail = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableLink()) {
                        if (detail.length() > 0) {
                            detail += " ";
                        }
                        detail += audioItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    detail = describeTrack(audioItem);
                }
                if (detail.length() == 0) {
                    detail = getString(R.string.listening_to,
                            AppHelper.getAppName(this, appNameIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, detail);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before expanding, because the expanded playlist is
                // shown through refreshPlaylistView, which scrolls back to the saved row.
                saveListState();

                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists list position and playback state each time the screen leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 refills its views each time it is shown. Dialog 3 starts a lookup chosen by
        // item type: Shoutcast metadata for live streams not known to fail, asset details for
        // bundled files, or file details otherwise. Every path ends in showTrackInfo, which swaps
        // dialog 3 for dialog 2.
        if (id == 2) {
            updateTrackInfoViews();
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        final MetadataTask.TrackLookupListener lookupListener =
                                new MetadataTask.TrackLookupListener() {
                                    public void onShoutcastInfo(ShoutcastInfo shoutcast) {
                                        // Remember a stream that gave no info so it is not fetched again.
                                        if (shoutcast == ShoutcastInfo.empty()) {
                                            lastBadHtml = item.uri;
                                        }
                                        showTrackInfo(item, shoutcast);
                                    }
                                };
                        MetadataTask metadataTask = new MetadataTask(lookupListener);
                        infoTask = metadataTask;

                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    final TrackDetailsListener detailsListener =
                            new TrackDetailsListener() {
                                public void onTrackDetails(TrackDetails details) {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(detailsListener);
                        infoTask = assetTask;

                        try {
                            String fileName = item.uri;
                            // Asset paths are relative to the playlist's folder when one is set,
                            // for example folder "music" and uri "a.mp3" give "music/a.mp3".
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }

                            AssetFileDescriptor file = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{file});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the asset cannot be opened, the lookup is abandoned and a dialog
                            // with just the title and description is shown instead.
                            infoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(detailsListener);
                        infoTask = fileTask;

                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without an item there is nothing to fetch; the removal is posted rather than
                // done inside onPrepareDialog.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item that matches the current modes each time the menu opens, so it
        // reflects toggles made from the player bar.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                boolean isSequential = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                int id = isSequential ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem mode = subMenu.findItem(id);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem mode = subMenu.findItem(id);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are setTrackAs's group numbers, so each maps to its RingtoneManager
        // type and uses the stored row. The pending values are cleared whatever the outcome,
        // including a denial or an empty result.
        switch (requestCode) {
            case 1:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists go through the manager again: an EXPANDED status re-runs
        // expansion, and a SAVED one reloads the JSON if it is under a day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio58841_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Every key written here is read back in onCreate. The dialog's current scroll offset is
        // captured only while the info dialog is showing.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putInt("AutoPlayTrack", autoPlayIndex);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read on every start, so preference changes made elsewhere apply
        // when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent unless a bind is already live or pending; onServiceConnected
        // finishes the setup asynchronously.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent(
                    "com.mivorio.dev452380.app450696.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev452380.app450696.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev452380.app450696.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The three receivers are registered with LocalBroadcastManager, so they only hear
        // broadcasts sent inside this app, and only between onStart and onStop.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.mivorio.dev452380.app450696.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app450696.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app450696.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app450696.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app450696.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.mivorio.dev452380.app450696.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev452380.app450696.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.mivorio.dev452380.app450696.Audio58841.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev452380.app450696.Audio58841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev452380.app450696.Audio58841.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev452380.app450696.Audio58841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev452380.app450696.Audio58841.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, intentFilter);
            }
        }

        // Draws the bar from whatever state is known now; the service connection calls
        // updateSeekBar again once it is bound.
        updateSeekBar();

    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Audio58841_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending is undone too, and bindPending cleared, so onStart binds again.
        if (bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped, so they are looked up again on the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // -1 means no swatch colour; the player bar keeps its background but the text colour is
        // still applied.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout player = (LinearLayout) findViewById(R.id.music_controls);
            if (player != null) {
                player.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.mivorio.dev452380.app450696.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.mivorio.dev452380.app450696.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev452380.app450696.Audio58841.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Give the service the loaded playlist only if it has none or already plays this one.
                boolean syncService = true;
                // Evaluated before the playlist field is replaced, so it compares the service with
                // the playlist that was in use. Syncing happens only when a service exists and
                // holds no playlist or an equivalent one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    syncService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager leaves its result in its static slot. The saved shuffle and repeat
                // preferences override whatever modes the loaded copy carries.
                Playlist loadedPlaylist = Audio58841_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back right away, so the JSON on disk matches what
                    // is shown.
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // Resumes the paused-time blink when the reloaded list is the one the service
                    // has paused.
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev452380.app450696.Audio58841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the track resources.
                expandPlaylist();
            } else if ("com.mivorio.dev452380.app450696.Audio58841.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED but without saving or restarting the blink, and the
                // refresh spinner is stopped.
                boolean syncService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    syncService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio58841_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev452380.app450696.Audio58841.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so another screen's
            // playback does not update this player bar.
            if (!isCurrentPlaylistPlaying()) {
                // Not about our playlist.
                return;
            }
            if ("com.mivorio.dev452380.app450696.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app450696.extra.PLAYER_TYPE",
                        0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets bar, time, buttons and blink, and blanks the title unless it
                    // already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused starts blinking the elapsed time; Playing and Preparing stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing goes through updateSeekBar, which also sets the maximum and restarts
                    // the once-a-second updater.
                    case Playing:
                        updateSeekBar();

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    default:
                        break;
                }
                // Many of the items have changed:
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev452380.app450696.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra is in the same units as the seek bar's progress, so it is used as
                    // is, defaulting to 0.
                    int progress = intent.getIntExtra("com.mivorio.dev452380.app450696.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String timeString = TimeFormat.format(progress);
                    setCurrentTime(timeString);
                }
            } else if ("com.mivorio.dev452380.app450696.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.NOW_PLAYING_TEXT");
                // An empty text turns into no_track. While stopped, a text arriving when a title
                // is shown blanks it instead.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    status = "";
                }
                setTrackTitle(status);
            } else if ("com.mivorio.dev452380.app450696.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev452380.app450696.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line in place of the track name.
                String message = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache state of every track in the playlist in line with the cached files
     * and the service's playback state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute, because doInBackground reads it without a null check.
         */
        Audio58841 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // For each track with a cache entry, pinned entries are unpinned when caching is off
            // or the file is gone. Unpinned DOWNLOADED entries are re-marked cached or reset to
            // NONE. With a service, queued downloads are started, and PLAYING or STREAMING marks
            // on tracks that are not current become STOPPED. The current track is then marked
            // STREAMING, PLAYING or PAUSED. The result reports whether any entry changed.
            boolean saveNeeded = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean cacheAllowed = CachePreferences.isCachingEnabled();
                final boolean queueDownloads = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean serviceOnThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = serviceOnThisPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.isCached(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.pinned) {
                                    // Example: a pinned entry with caching enabled but no file on
                                    // disk is set uncached, and saveNeeded becomes true.
                                    if (!(cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(key, false);
                                        saveNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    saveNeeded = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (queueDownloads &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() &&
                                            !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!serviceOnThisPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    saveNeeded = true;
                                }
                            }
                            if (serviceOnThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    saveNeeded = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    saveNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run. continue skips entries that
                    // need no change, so saveNeeded is set only when a setCached or setStatus call
                    // was made.
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (activity.audioCacheService.isCached(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.pinned) {
                                    if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                saveNeeded = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return saveNeeded;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task does not redraw; otherwise rows are refreshed only when some entry
            // changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
