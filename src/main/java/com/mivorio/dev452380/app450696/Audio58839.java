/*
 * Shows one fixed playlist as a scrolling list with player controls, and drives the shared
 * AudioService for it. onCreate asks Audio58839_PlaylistManager to load the saved playlist or
 * builds it at once; PlaylistManagerReceiver installs the result and hands it to the service.
 * onStart binds the service and registers both local receivers, and onStop undoes both. The
 * service binding and the receivers keep the seek bar, times, title and play/pause buttons in
 * step, but only while the service plays this screen's playlist. The context menu sets a track as
 * a sound behind two permission steps, shares it, or opens the track-info dialogs 3 (progress) and
 * 2 (result).
 */
package com.mivorio.dev452380.app450696;

import android.app.Dialog;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Audio list screen of the playlist "Audio58839/playlist_5". Like its sibling screens it drives the
 * shared AudioService through start intents and a binding, and follows the local broadcasts of the
 * service and of Audio58839_PlaylistManager. Its track-info lookups answer through
 * Audio58839_TrackLookupListener (stream status), Audio58839_TrackDetailsCallback (file and asset
 * tags), Audio58839_TrackInfoRunnable (tags unreadable) and Audio58839_TrackInfoErrorToast (no track).
 */
public class Audio58839 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Key of every playlist this screen builds, set through newPlaylistBuilder.
     */
    private static final String PLAYLIST_KEY = "Audio58839/playlist_5";
    /**
     * One file name for the manager's load, expand and save, so what onStop saves is what the next
     * load reads.
     */
    private static final String PLAYLIST_FILE = "Audio58839_playlist.json";
    /**
     * Prefixes only: "EXPAND" and "SAVE" are appended for the manager's actions, and the broadcast
     * names below are what PlaylistManagerReceiver filters on.
     */
    private static final String MANAGER_ACTION = "com.mivorio.dev452380.app450696.Audio58839.PlaylistManager.action.";
    private static final String MANAGER_BROADCAST = "com.mivorio.dev452380.app450696.Audio58839.PlaylistManager.broadcast.";
    private static final String MANAGER_EXTRA = "com.mivorio.dev452380.app450696.PlaylistManager.extra.";
    /**
     * Prefixes of the service's broadcast actions and extras, such as STATE_CHANGED with its STATE
     * extra, or the TRACK_INDEX sent with a play action.
     */
    private static final String SERVICE_BROADCAST = "com.mivorio.dev452380.app450696.broadcast.";
    private static final String SERVICE_EXTRA = "com.mivorio.dev452380.app450696.extra.";
    /**
     * Prefix of the three extras setAsRingtone puts on the SetRingtoneService intent.
     */
    private static final String RINGTONE_EXTRA = "com.mivorio.dev452380.app450696.SetRingtoneService.";
    /**
     * Static, so every instance of this screen shares one validator; isParentReachable asks it
     * about the "material" theme.
     */
    private static MivorioActivity.ThemeValidator themeValidator = new MivorioActivity.ThemeValidator();
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    Playlist playlist;
    /**
     * Whether the track arrays allow an expanded playlist. It is set in onCreate and kept across
     * recreation, and it gates the refetch in onRestart and the save in onStop.
     */
    boolean playlistExpandable;
    boolean pendingPlaylistReload;
    AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set when the refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
     * then starts it and clears the flag.
     */
    boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
     * this is false.
     */
    boolean needRefreshAction;
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private MenuItem refreshMenuItem;
    /**
     * Label resource id from AppHelper, filled in onCreate; the -1 before that also makes
     * getAppName use the package label.
     */
    int appNameIndex = -1;
    /**
     * The ringtone request waiting for a permission answer: the type 1 to 3 and the list position,
     * both -1 when none waits.
     */
    int pendingPermissionType = -1;
    int pendingTrackIndex = -1;
    /**
     * Track to start once the playlist and the service are both ready, from the AutoPlayTrack
     * extra or the saved state; -1 means none.
     */
    int autoPlayIndex = -1;
    private Toast toast;
    /**
     * Last text given to setTrackTitle. It is compared with no_track to decide whether service
     * text may overwrite it, and it is saved across recreation.
     */
    String statusText;
    /**
     * inactiveColor is always reset by applyThemeColors in onCreate; activeColor keeps this start
     * value only when neither a text colour nor a toolbar theme is found.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is true from onServiceConnected until disconnection or onStop. bindPending is
     * set when bindService is called and is cleared only in onStop.
     */
    boolean serviceBound;
    boolean bindPending;
    /**
     * Visibility the blinker gives the current time on its next tick, flipped each time.
     */
    boolean blinkVisible;
    /**
     * Created with the activity, so it posts to the main thread; the lookup callbacks use it to
     * touch dialogs and views.
     */
    final Handler uiHandler = new Handler();
    /**
     * Content of dialog 2, inflated in onCreateDialog; the info fields are written into it
     * whenever it is prepared.
     */
    View trackInfoView;
    /**
     * Scroll offset of the info dialog's text, saved while the dialog is up and reapplied after
     * its views are filled.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Uri of the stream whose status lookup is not tried again. It is volatile, so a write from
     * another thread is seen by isNewBadHtml.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is shown or about to be shown; it decides whether updateTrackInfoViews
     * fills views and whether the scroll offset is saved.
     */
    boolean showingTrackInfo;
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service in serviceRef; the cast takes the bound service to be
            // an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Now that the service is known, the controls can show its track and position.
            updateSeekBar();
            // A pause that happened while the screen was away shows as a blinking time at once.
            if (isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // The service plays nothing yet, so it is given this screen's playlist without
                // starting it.
                if (p != null && p.size() != 0) {
                    // The service already plays this playlist: its object is shown, so the current
                    // index and state on screen are those of playback.
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(p);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A track asked for by the launching intent wins over a pending reload. Both are
                // cleared so a later reconnect doesn't start playback again.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingPlaylistReload = false;
                } else if (pendingPlaylistReload) {
                    playTrackAt(0);
                    pendingPlaylistReload = false;
                }
            }
            // The modes come from the shared preferences, since another audio screen may have
            // changed them.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioService stays set, so the receivers and controls keep using the last reference
            // until onDestroy clears it.
            serviceBound = false;
        }
    };
    // Blinks the current time while playback is paused.
    final BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the visibility; the tick rate belongs to BlinkController.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Moves the seek bar and current time on once a second while playing.
    final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                // getCurrentPosition answers -1 when there is no position; it shows as 0:00, as in
                // updateSeekBar.
                int position = audioService.getCurrentPosition();
                seekBar.setProgress(position);
                setCurrentTime(position != -1 ? TimeFormat.format(position) : "0:00");
                // Re-posts itself only while playing, so the loop ends by itself on pause or stop;
                // updateSeekBar starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // The track-info callbacks reach the screen through these four.
    static void showTrackInfo(Audio58839 activity, AudioItem item, ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    /** Ends the lookup: the dialog it was for is about to be shown. */
    static void resetTrackInfo(Audio58839 activity) {
        // Clearing both makes the progress dialog's cancel listener a no-op, since that listener
        // acts only while infoTask is set.
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    /** Fills the info dialog's views from the fields, as onPrepareDialog does when dialog 2 is shown. */
    static void updateTrackInfoViews(final Audio58839 activity) {
        // Without the flag or the view there is nothing to fill; onPrepareDialog calls this again
        // when dialog 2 is shown.
        if (activity.showingTrackInfo && activity.trackInfoView != null) {
            TextView textView = (TextView) activity.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty title shows the track_has_no_title text instead of a blank line.
                textView.setText(activity.trackInfoTitle != null && activity.trackInfoTitle.length() > 0 ?
                        activity.trackInfoTitle : activity.getString(R.string.track_has_no_title));
            }
            activity.showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text,
                    activity.trackInfoArtist);
            activity.showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text,
                    activity.trackInfoAlbum);
            activity.showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text,
                    activity.trackInfoYear);
            activity.showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                    activity.trackInfoShoutcast);
            // The scroll is restored only when the description section is shown, since the other
            // sections are short.
            if (activity.showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                    activity.trackInfoDescription)) {
                final ScrollView scrollView = (ScrollView) activity.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posted, so the scroll comes after the new text is laid out.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, activity.trackInfoScrollY);
                        }
                    });
                }
            }
        }
    }

    /** Only the scroll position: the callers have set, or are about to set, the info fields. */
    static void clearTrackInfoState(Audio58839 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * The "listening to" text for a track: its title with album, artist and year in parentheses,
     * and the link of a stream or remote track. A track with neither title nor uri gets the app
     * name.
     */
    String describeTrack(AudioItem audioItem) {
        // Empty detail means "nothing to describe", which the last line turns into the app name.
        String detail = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            StringBuilder extra = new StringBuilder();
            // For example, title "Song", album null, artist "Band" and year "1999" give "Song
            // (Band, 1999)"; with none of the three it is just "Song".
            for (String part : new String[]{audioItem.album, audioItem.artist, audioItem.year}) {
                if (part != null && part.length() > 0) {
                    // The comma goes only before the second and later parts, so one part shows
                    // bare.
                    extra.append(extra.length() > 0 ? ", " : "").append(part);
                }
            }
            detail = extra.length() > 0 ? audioItem.title + " (" + extra + ")" : audioItem.title;
            // A track with a shareable link gets its uri after the text, as in "Song (Band) "
            // followed by the uri.
            if (audioItem.hasShareableLink()) {
                detail += " " + audioItem.uri;
            }
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            detail = audioItem.uri;
        }
        return getString(R.string.listening_to, detail.length() > 0 ? detail : AppHelper.getAppName(this, appNameIndex));
    }

    /**
     * The ringtone type (1, 2 or 3) doubles as the permission request code, which
     * onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    void setTrackAs(int ringtoneType, int position) {
        // Stored before the checks, because the permission answer comes back later in
        // onRequestPermissionsResult or through the rationale dialog.
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = position;
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The stored pendingPermissionType is the request code, and
                            // onRequestPermissionsResult maps it back to a ringtone type.
                            ActivityCompat.requestPermissions(Audio58839.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                        } else {
                            clearPendingRequest();
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, ringtoneType);
            }
            // Nothing is set now; the grant path runs setAsRingtone with the stored position.
            return;
        }
        // Permission already held: the track is set at once, and the pending request is cleared
        // since no answer will come.
        setAsRingtone(position, toRingtoneManagerType(ringtoneType));
        clearPendingRequest();
    }

    void clearPendingRequest() {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /** Context menu groups 1, 2 and 3 to RingtoneManager types. */
    private static int toRingtoneManagerType(int ringtoneType) {
        // For example, group 2 gives TYPE_NOTIFICATION; 3, and any other value, fall to
        // TYPE_ALARM.
        switch (ringtoneType) {
            case 1:
                return RingtoneManager.TYPE_RINGTONE;
            case 2:
                return RingtoneManager.TYPE_NOTIFICATION;
            default:
                return RingtoneManager.TYPE_ALARM;
        }
    }

    /** The manager's load intent, with the age up to which the saved file is taken. */
    void loadPlaylist(long maxAgeMillis) {
        Intent intent = Audio58839_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
        // The manager reads this age limit with the file name from createLoadIntent; onCreate
        // passes a day or 0.
        intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The lookup is over: the progress dialog gives way to the info dialog, with the stream's
     * status when there is one. Posted, since the lookups call in from their callbacks.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Cleared before the post, so a cancel of the progress dialog that arrives in between does
        // nothing.
        infoTask = null;
        pendingItem = null;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Removed rather than dismissed, so the next showDialog(3) builds a fresh progress
                // dialog through onCreateDialog.
                removeDialog(3);
                String shoutcast = "";
                trackInfoTitle = item.title;
                // ShoutcastInfo.empty() is the one "no status" value, compared by identity.
                if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                    String ls = System.getProperty("line.separator");
                    if (shoutcastInfo.getSongTitle().length() > 0) {
                        // For example, an item titled "Radio" whose stream reports song "Tune"
                        // gets "Radio", two line separators, then "Tune".
                        trackInfoTitle = item.title + ls + ls + shoutcastInfo.getSongTitle();
                    }
                    // Five lines: online or offline status, current and unique listeners, peak,
                    // maximum and bitrate.
                    shoutcast = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline)
                            + ls + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                            shoutcastInfo.uniqueListeners)
                            + ls + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                            + ls + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                            + ls + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                }
                trackInfoShoutcast = shoutcast;
                // This path has no file tags, so artist, album and year are blanked and
                // showInfoSection hides their sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                // Set before showDialog, because onPrepareDialog fills the views through
                // updateTrackInfoViews only while this flag is true.
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // Tinted with SRC_IN, so the icon takes the colour over its own shape.
            button.setColorFilter(shuffleMode == Playlist.ShuffleMode.SHUFFLE ? activeColor : inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The screen's playlist is reshuffled when shuffle is turned on; the service's copy only when
     * its order doesn't already match ours.
     */
    void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            // The screen's list always takes the mode, and it is reshuffled each time shuffle is
            // chosen, even if it was already on.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // When the service's copy already has the screen's order, it is not shuffled a second
            // time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored as the enum name and read back with valueOf.
        getPrefs().edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();
        showToast(toastMessage);
    }

    void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // ONE_TRACK gets the repeat-one icon; ALL_TRACKS and OFF share the plain icon and
            // differ only by tint.
            view.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK ?
                    R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
            view.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? inactiveColor : activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            // The service gets the mode through its setter; the screen's playlist gets it as a
            // field.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        getPrefs().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
        showToast(toastMessage);
    }

    /** OK runs the listener; Cancel, Back or a tap outside drop the pending request. */
    private void showPermissionDialog(String message, final DialogInterface.OnClickListener listener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        clearPendingRequest();
                    }
                })
                .create().show();
    }

    /** Pause shows only while the service plays this playlist; exactly one of the two shows. */
    void updatePlayPauseButtons(boolean playing) {
        // For example, the service playing another screen's playlist still shows Play here.
        boolean active = playing && isCurrentPlaylistPlaying();
        View playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(active ? View.GONE : View.VISIBLE);
        }
        View pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(active ? View.VISIBLE : View.GONE);
        }
    }

    /** False for the stream remembered as having no status, which isn't asked again. */
    boolean isNewBadHtml(String url) {
        // For example, a null uri also answers false, so it gets the empty status without a
        // lookup.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Sends the user to the system screen that allows this app to change settings. Request code
     * 50 comes back to onActivityResult, which checks again before going on.
     */
    void requestWriteSettingsPermission(int ringtoneType, int position) {
        // Stored before the settings screen opens, because onActivityResult needs both values to
        // go on.
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package uri opens this app's own entry on the write-settings screen.
                    intent.setData(Uri.parse("package:com.mivorio.dev452380.app450696"));
                    startActivityForResult(intent, 50);
                } else {
                    clearPendingRequest();
                }
            }
        });
    }

    /**
     * A loaded or expanded playlist takes over the service's current track and state, and is
     * handed to the service, unless the service plays another playlist.
     */
    void syncServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing without a service or a loaded list.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist equals the one shown, the index transfer is skipped
                // and only the playback state is copied.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // The service is on another playlist: it keeps that playlist and the loaded
                    // one is not handed over.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it points at the item playing; otherwise
                    // that item is looked up in the loaded list, as an item, then by its uri.
                    int position = servicePlaylist.getCurrentIndex();
                    AudioItem entry = audioService.getCurrentItem();
                    // For example, the service at index 4 playing item X keeps 4 if its item 4 is
                    // X; if it is not, X is searched in the loaded list.
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), entry)) {
                        position = -1;
                        if (entry != null) {
                            position = loadedPlaylist.indexOf(entry);
                            if (position == -1) {
                                position = loadedPlaylist.indexOf(entry.uri);
                            }
                        }
                    }
                    // A -1 from the lookups is skipped, so the loaded list keeps its own index.
                    if (loadedPlaylist.isValidIndex(position)) {
                        loadedPlaylist.setCurrentIndex(position);
                    }
                }
                // The state is copied whenever the service has a playlist, so the loaded list
                // shows the playback state the service reports.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /** One Toast is reused, so quick taps replace its text instead of queueing toasts. */
    void showToast(String message) {
        // Menu actions pass null, so they change modes without a toast.
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(message);
        toast.show();
    }

    /**
     * Tints the controls: -1 takes the text colour of the toolbar's theme. The shuffle and repeat
     * indicators start in the inactive tint, the theme's secondary text colour.
     */
    void applyThemeColors(int textColor) {
        // 0 when the theme has no toolbar_theme attribute; the text colour then cannot come from
        // it.
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (textColor != -1) {
            activeColor = textColor;
        } else if (themeId != 0) {
            activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
        }
        // With no toolbar theme, inactive equals active, so the indicators look on whatever their
        // mode.
        inactiveColor = themeId != 0 ?
                ThemeUtils.blendColor(ThemeUtils.getThemeStyle(this, themeId), activeColor) : activeColor;
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            ImageView imageView = (ImageView) findViewById(id);
            if (imageView != null) {
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
            TextView textView = (TextView) findViewById(id);
            if (textView != null) {
                textView.setTextColor(activeColor);
            }
        }
        // Redrawn here because both indicators read the colour fields just changed.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The checks run in this order: storage mounted, playlist present, item present, not a live
     * stream, and for a ringtone a phone present. The first failure shows a long toast and nothing
     * goes to SetRingtoneService.
     */
    void setAsRingtone(int position, int ringtoneType) {
        // Checked first, before the playlist, so a missing storage gives the storage message for
        // any item.
        if (!isExternalStorageMounted()) {
            showLongToast(getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(ringtoneType)));
            return;
        }
        if (playlist == null) {
            showLongToast(getString(R.string.error_no_playlist));
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem == null) {
            showLongToast(getString(R.string.error_could_not_get_selected_item));
        } else if (audioItem.type.isLiveStream()) {
            showLongToast(getString(R.string.unable_to_set_live_stream, getSetTypeLabel(ringtoneType)));
        } else if (ringtoneType == RingtoneManager.TYPE_RINGTONE && !isTelephonyActive()) {
            showLongToast(getString(R.string.unable_to_set_ringtone_on_wifi));
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra(RINGTONE_EXTRA + "AUDIO_ITEM", audioItem);
            // The playlist folder goes along with the item, as asset uris are relative to it.
            intent.putExtra(RINGTONE_EXTRA + "AUDIO_FOLDER", playlist.folder);
            intent.putExtra(RINGTONE_EXTRA + "RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
    }

    private void showLongToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    void setTotalTime(String timeText) {
        // Looked up once and cached; onStop clears the title and seek bar caches but not this one.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Hands this playlist to the service and has it play the position. Without a bound service
     * only the playlist's current index moves.
     */
    void playTrackAt(int position) {
        // Moved even when the return below stops playback, so the highlight follows the tap.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // No service yet: only the index moved, and the playlist goes to the service when the
        // connection is made.
        if (adapter == null || adapter.getItem(position) == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        // An explicit intent to the service's own class, carrying its play action and the
        // position.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(SERVICE_EXTRA + "TRACK_INDEX", position);
        startService(intent);
        // The title view is looked up again on the next setTrackTitle.
        trackTitleView = null;
        // The start was already sent; binding lets the connection callback update the controls
        // once the service is up.
        if (!serviceBound) {
            bindPending = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /** Takes RingtoneManager types (1 ringtone, 2 notification, 4 alarm). */
    String getSetTypeLabel(int type) {
        // Takes RingtoneManager constants, not menu groups; setAsRingtone passes only values
        // mapped by toRingtoneManagerType.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    void setTrackTitle(String title) {
        // Kept even when the view is missing, so onSaveInstanceState still saves the text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /** A seed for the manager to fill from the arrays; the result comes back as PLAYLIST_EXPANDED. */
    Playlist.PlaylistExpander newPlaylistBuilder() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The key, type and current modes go into every playlist this screen builds, expanded or
        // built from the arrays.
        builder.key = PLAYLIST_KEY;
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        return builder;
    }

    void expandPlaylist() {
        // The seed goes through the manager's static slot before the EXPAND intent is sent.
        Audio58839_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        Intent intent = new Intent(MANAGER_ACTION + "EXPAND", null, getApplicationContext(),
                Audio58839_PlaylistManager.class);
        // Resource ids, not contents, are passed; the manager reads the four arrays itself.
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio58839_track_files);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio58839_track_titles);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio58839_track_descriptions);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio58839_track_types);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        // The expanded list is saved, so the next start loads it instead of expanding again.
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    /**
     * The adapter is made once and then only given the new playlist. A track asked for by the
     * launching intent, or track 0 after a reload, starts only when the service is stopped or
     * paused on another playlist.
     */
    void refreshPlaylistView() {
        if (recyclerView.getAdapter() == null) {
            // This screen is passed as both the row click listener and the context menu creator.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio58839));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
        // Run after the data is set, so the saved row position is there to scroll to.
        restoreListScroll();
        if (playlist != null && audioService != null && (autoPlayIndex >= 0 || pendingPlaylistReload)) {
            boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
            // For example, with the service paused on this playlist nothing starts; paused on
            // another one, or stopped, the requested track plays.
            if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                playTrackAt(autoPlayIndex >= 0 ? autoPlayIndex : 0);
            }
            // Cleared whether or not playback started, so the request is used at most once.
            autoPlayIndex = -1;
            pendingPlaylistReload = false;
        }
    }

    /** Shared by every audio screen, so the repeat and shuffle choices carry across them. */
    SharedPreferences getPrefs() {
        // The name is the same for every audio screen, so the mode keys below are shared.
        return getSharedPreferences("com.mivorio.dev452380.app450696.AudioActivity", Context.MODE_PRIVATE);
    }

    Playlist.RepeatMode getRepeatMode() {
        // valueOf throws if the stored text is not a constant's name; only setRepeatMode writes
        // this key in the shown code.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /** listIndex is this screen's own: saveListState writes it on pause and before a refresh. */
    void restoreListScroll() {
        // 0 when nothing was saved, which scrolls to the top.
        layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
    }

    void saveListState() {
        // NO_POSITION when no row is fully visible; it is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putInt("listIndex", listIndex == RecyclerView.NO_POSITION ? 0 : listIndex);
        if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    boolean isCurrentPlaylistPlaying() {
        // False without a service or a playlist, so every caller may then skip the service.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** WRITE_SETTINGS is granted at install before API 23, where Settings.System.canWrite came. */
    boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /** A device without a phone radio has no ringtone. */
    boolean isTelephonyActive() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone being present.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Without the menu yet, onCreateOptionsMenu starts the spinner once it has the item. */
    void showRefreshAction() {
        // Set first, so when the menu is not built yet onCreateOptionsMenu still sees the request.
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the player controls in line with the service. The seek bar is enabled only while the
     * service is on this playlist.
     */
    void updateSeekBar() {
        // Looked up on every call, because onStop clears the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                // The bar's range is the track duration, so a progress value is a position in the
                // same unit as getCurrentPosition.
                seekBar.setMax(duration);
                // An error message the receiver set stays until the now-playing text replaces
                // no_track.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                // A -1 position shows as an empty bar and 0:00.
                seekBar.setProgress(position != -1 ? position : 0);
                setCurrentTime(position != -1 ? TimeFormat.format(position) : "0:00");
                setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the once-a-second loop; progressUpdater stops re-posting itself when
                    // playback stops.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is set on each call, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only a drag by the user seeks; setProgress from the service updates comes
                    // with fromUser false, so they never seek back.
                    if (fromUser && isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                        setCurrentTime(TimeFormat.format(progress));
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
            // The service is on another playlist or absent: all controls go to their idle values.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            // Redrawn so the rows drop any look of the service's playback.
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /** Saves the playlist through the same static slot expandPlaylist uses. */
    void savePlaylist() {
        // The playlist shown is what the manager writes to PLAYLIST_FILE.
        Audio58839_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(MANAGER_ACTION + "SAVE", null, this, Audio58839_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        startService(intent);
    }

    /** Stops the blinking of the current time and leaves it shown. */
    void stopTimeBlink() {
        blinker.stop();
        // Shown again in case the blinker stopped on an invisible tick.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    void notifyListChanged() {
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // NO_POSITION comes from a row no longer bound.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position gives no menu items at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The item id is the list position and the group the action: 6 info, 1 ringtone, 2
                // notification, 3 alarm, 4 share.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a phone the ringtone entry is left out; setAsRingtone would refuse it
            // anyway.
            if (isTelephonyActive()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio58839_activity_title);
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
        // Asks the shared validator about the "material" theme.
        return themeValidator.isValid(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 comes back from the settings screen: with the permission now granted the pending
        // request goes on through setTrackAs, which may still ask for storage.
        if (requestCode == 50) {
            // The permission must now be held and both pending values set; otherwise the request
            // is dropped.
            if (canWriteSettings() && pendingPermissionType != -1 && pendingTrackIndex != -1) {
                setTrackAs(pendingPermissionType, pendingTrackIndex);
            } else {
                clearPendingRequest();
            }
        }
        // The superclass sees every result, 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before the play action, so it plays this
                // screen's tracks.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays from the highlighted track, or 0 without a playlist.
                intent.putExtra(SERVICE_EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(SERVICE_EXTRA + "PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // A pause is ignored until the service is known.
                sendToService(audioService.getPauseAction());
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // Playing this playlist, the service moves; otherwise only the highlighted track.
            if (isCurrentPlaylistPlaying()) {
                sendToService(id == R.id.prev ? audioService.getRewindAction() : audioService.getSkipAction());
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    // Off this playlist only the highlight moves; nothing plays.
                    playlist.previous();
                } else {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                }
                notifyListChanged();
            } else {
                showLongToast(getString(R.string.error_no_playlist));
            }
        } else if (id == R.id.indicator_shuffle) {
            // Each tap flips between SEQUENTIAL and SHUFFLE, with a toast for the new mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap goes OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    void sendToService(String action) {
        // Needs audioService to be set; every caller checks it first.
        startService(new Intent(action, null, this, audioService.getClass()));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateItemContextMenu; the group the action.
        int position = item.getItemId();
        // NO_POSITION means no list position was set, so the item is left to the superclass.
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        // Null without a playlist or for a position out of range; each action below handles that
        // itself.
        AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;
        switch (item.getGroupId()) {
            case 1:
            case 2:
            case 3:
                // WRITE_SETTINGS comes first; setTrackAs may still ask for storage. Without it the
                // system screen is shown, and onActivityResult with 50 resumes from there.
                if (canWriteSettings()) {
                    setTrackAs(item.getGroupId(), position);
                } else {
                    requestWriteSettingsPermission(item.getGroupId(), position);
                }
                break;
            case 4:
                if (audioItem != null) {
                    // Shares the same "listening to" text that describeTrack builds.
                    shareText(describeTrack(audioItem));
                } else {
                    showLongToast(getString(playlist == null ? R.string.error_no_playlist :
                            R.string.error_could_not_get_selected_item));
                }
                break;
            case 6:
                if (audioItem != null) {
                    // The item is kept for onPrepareDialog, which starts the lookup when dialog 3
                    // is shown.
                    pendingItem = audioItem;
                    showDialog(3);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    void shareText(String detail) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, detail);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up before onStart, which registers both receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio58839_activity_title);

        ViewStub player = (ViewStub) findViewById(R.id.music_controls);
        if (player != null) {
            // The player controls are inflated from a stub into the layout at this point.
            player.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the controls' own id, music_controls, on the inflated layout.
            player.setInflatedId(View.NO_ID);
            player.inflate();
        }
        // Every control goes to onClick, which tells them apart by id.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat}) {
            View button = findViewById(id);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Read once here; describeTrack and the share action reuse it.
        appNameIndex = AppHelper.getAppNameIndex(this);

        // Track info that was shown, or still being fetched, makes the saved playlist be
        // taken at any age below.
        boolean savedShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys must stay as onSaveInstanceState writes them.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was still running also counts, though it restarts only if its dialog
            // comes back.
            savedShowingTrackInfo = showingTrackInfo || pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Put back on screen at once, before the service can send new text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // After a recreation the request still pending comes from the saved state.
        autoPlayIndex = savedInstanceState == null ? getIntent().getIntExtra("AutoPlayTrack", -1)
                : savedInstanceState.getInt("AutoPlayTrack", -1);

        // Nothing in the shown code sets this to true.
        pendingPlaylistReload = false;
        // While the manager is still loading or expanding, its answer comes to the
        // PlaylistManagerReceiver and no second request is made.
        if (!Audio58839_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track types and files arrays; false means the playlist is built
            // here without the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio58839_track_types,
                    R.array.Audio58839_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to a day old, unless track info is involved.
                loadPlaylist(!showingTrackInfo && !savedShowingTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that can't be expanded is built at once from the resource arrays.
                playlist = newPlaylistBuilder().setResources(this, R.array.Audio58839_track_files,
                        R.array.Audio58839_track_titles, R.array.Audio58839_track_descriptions,
                        R.array.Audio58839_track_types).build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are worked out again; after recreation the saved values
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio58839_track_types,
                        R.array.Audio58839_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the spinner; a load in progress does not.
            if (Audio58839_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys control music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // -1 takes the colours from the theme until onToolbarSwatchReady gives a text colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Kept in the field so updateTrackInfoViews and onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both end the showing, so onSaveInstanceState stops saving the
                // dialog's scroll position.
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, since the lookup reports no progress.
                progressDialog.setIndeterminate(true);
                // Cancelling the progress cancels the lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a lookup runs; a finished lookup has already cleared
                        // infoTask.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The refresh action exists only for an expandable playlist; without the item, show and
        // hide do nothing.
        if (needRefreshAction) {
            // The spinner in a pending request starts now that the item exists.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Cleared, so showRefreshAction and hideRefreshAction find no item to work on.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDestroy() {
        // A lookup that is still running must not post dialog work to a destroyed screen.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // Clearing the service reference stops later callbacks from driving it; the binding itself
        // is released in onStop.
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    sendToService(audioService.getStopAction());
                }
                return true;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                return true;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                return true;
            case R.id.repeat_mode_off:
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            case R.id.repeat_mode_all:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            case R.id.share:
                // A service with a track gives its now-playing text and link; otherwise the
                // playlist's current track is described.
                String detail = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // For example, with the now-playing text "Song" and a shareable item, detail
                    // is the listening_to text for "Song", a space and the uri.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        detail = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableLink()) {
                        detail += (detail.length() > 0 ? " " : "") + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    detail = describeTrack(playlist.getCurrentItem());
                }
                if (detail.length() == 0) {
                    // Neither source gave text, so the share names the app.
                    detail = getString(R.string.listening_to, AppHelper.getAppName(this, appNameIndex));
                }
                shareText(detail);
                return true;
            case R.id.refresh:
                // Saved first, so refreshPlaylistView can restore the scroll when the expanded
                // list arrives.
                saveListState();
                expandPlaylist();
                return true;
            case R.id.goto_current_track:
                // This screen always answers that there is no current track.
                showLongToast(getString(R.string.no_current_track));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Written on every pause, so restoreListScroll finds the row after a reload or a refresh.
        saveListState();
    }

    /** Shows a section of the info dialog, heading and rule too, only when it has text. */
    boolean showInfoSection(int headingId, int lineId, int textId, String text) {
        // Null and empty text both hide the section.
        boolean visible = text != null && text.length() > 0;
        for (int id : new int[]{headingId, lineId, textId}) {
            View view = trackInfoView.findViewById(id);
            if (view != null) {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if (visible && textView != null) {
            textView.setText(text);
        }
        return visible;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Dialog 2 is filled from the fields on each showing, as a recreated dialog starts
            // empty.
            updateTrackInfoViews(this);
        } else if (id == 3) {
            // The progress dialog starts the lookup for pendingItem; its callback replaces the
            // progress with dialog 2.
            final AudioItem item = pendingItem;
            if (item == null) {
                // Nothing to look up, as after a restore that lost the item.
                uiHandler.post(new Audio58839_TrackInfoErrorToast(this));
            } else if (item.type.isLiveStream()) {
                // A stream gets the status lookup unless its uri is the one remembered by
                // lastBadHtml.
                if (isNewBadHtml(item.uri)) {
                    // infoTask is kept so that cancel, onDestroy and the callbacks can end the
                    // lookup.
                    MetadataTask task = new MetadataTask(new Audio58839_TrackLookupListener(this, item));
                    infoTask = task;
                    task.execute(item.uri);
                } else {
                    // The empty status leaves out the listener lines and shows the title and
                    // description only.
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            } else if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(new Audio58839_TrackDetailsCallback(this, item));
                infoTask = task;
                // Asset paths are relative to the playlist folder when it has one.
                String fileName = item.uri;
                // For example, folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a null or
                // empty folder leaves the uri as it is.
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    fileName = playlist.folder + "/" + fileName;
                }
                try {
                    // The opened descriptor goes to AssetInfoTask, which closes it after reading.
                    task.execute(getAssets().openFd(fileName));
                } catch (IOException e) {
                    // The asset can't be read: the info shows without its tags.
                    e.printStackTrace();
                    infoTask = null;
                    pendingItem = null;
                    // Posted, as the success path posts too, so the progress dialog is replaced
                    // after this prepare returns.
                    uiHandler.post(new Audio58839_TrackInfoRunnable(this, item));
                }
            } else {
                // Any other item is read as a file or remote uri by FileInfoTask with the same
                // callback.
                FileInfoTask task = new FileInfoTask(new Audio58839_TrackDetailsCallback(this, item));
                infoTask = task;
                task.execute(item.uri);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries of the current modes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu = item != null ? item.getSubMenu() : null;
        if (subMenu != null) {
            // SEQUENTIAL checks the off entry; SHUFFLE checks the on entry.
            MenuItem mode = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (mode != null) {
                mode.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        subMenu = item != null ? item.getSubMenu() : null;
        if (subMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // ONE_TRACK checks single, ALL_TRACKS checks all, and OFF checks off.
            MenuItem mode = subMenu.findItem(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single :
                    repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off);
            if (mode != null) {
                mode.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1, 2 and 3 are the ringtone types setTrackAs used as request codes. A cancelled request
        // has empty results.
        if (requestCode >= 1 && requestCode <= 3) {
            // Empty results, from a cancelled request, count as denied and set nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // requestCode is the stored type 1 to 3, mapped again to a RingtoneManager type.
                setAsRingtone(pendingTrackIndex, toRingtoneManagerType(requestCode));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared for every request code, granted or not, so a stale request never runs later.
        clearPendingRequest();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is fetched again after a restart; a fixed one is already
        // complete.
        if (playlistExpandable) {
            AdManager.refresh();
            // The last result is fetched again the way it was got: expanded, or read back from
            // the saved file, up to a day old.
            PlaylistStatus status = Audio58839_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // A day's age limit, the same as a normal onCreate load.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item of a running lookup is saved; onPrepareDialog uses it if dialog 3 is shown
        // again.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        // Saved so that a recreation does not play the launching intent's track a second time.
        outState.putInt("AutoPlayTrack", autoPlayIndex);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is up.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // Read from the live view, so the saved value is where the user scrolled to.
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
        // onCreate puts this text back on the title.
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // bindPending stops a second bind while the first is connecting; onStop clears it.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The same START action and player type are sent whenever the screen binds.
            Intent intent = new Intent("com.mivorio.dev452380.app450696.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(SERVICE_EXTRA + "PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Registered only when missing, since onStop unregisters both receivers and clears them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                    "ERROR"}) {
                intentFilter.addAction(SERVICE_BROADCAST + action);
            }
            // Both filters carry the default category, which the broadcasts need in order to
            // match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "ERROR"}) {
                intentFilter.addAction(MANAGER_BROADCAST + action);
            }
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        // Last, with the receivers in place, so no state change in between is missed.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // No second save while the manager is saving or expanding the same file.
        if (playlistExpandable && !Audio58839_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A bind still pending is undone too, and bindPending cleared, so onStart binds again.
        if (bindPending) {
            // bindPending is not cleared on connection, so it is also true for a binding that
            // connected, and this one unbind releases it.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The views are looked up again after a restart, when setTrackTitle and updateSeekBar find
        // them anew.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady; onRestart refetches an expanded list, which shows
        // the spinner again.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // -1: no primary colour, the controls keep their background.
        if (primaryColor != -1) {
            // The controls take the toolbar's primary colour, so the bar matches the toolbar.
            LinearLayout player = (LinearLayout) findViewById(R.id.music_controls);
            if (player != null) {
                player.setBackgroundColor(primaryColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        // Called by the superclass to set the layout; onCreate looks up views after super.onCreate
        // returns.
        setContentView(R.layout.audio_main);
    }

    /**
     * Takes the manager's results: a loaded or expanded list is installed, a missing file triggers
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER_BROADCAST + "PLAYLIST_LOADED").equals(action)
                    || (MANAGER_BROADCAST + "PLAYLIST_EXPANDED").equals(action)) {
                // Decided before playlist is replaced: the service gets the new list when it has
                // none or plays the one shown so far.
                boolean syncService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The manager leaves its result in the same static slot that expandPlaylist and
                // savePlaylist fill.
                Playlist loadedPlaylist = Audio58839_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The saved modes win over what the file held.
                    playlist = loadedPlaylist;
                    // For example, a file saved with SHUFFLE still shows SEQUENTIAL if that is the
                    // current preference.
                    playlist.repeatMode = getRepeatMode();
                    playlist.shuffleMode = getShuffleMode();
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if ((MANAGER_BROADCAST + "PLAYLIST_LOADED").equals(action)) {
                        // Only a loaded list is saved back here; an expanded one was asked to be
                        // saved by the manager through SAVE_AFTER_EXPANDING.
                        savePlaylist();
                    }
                    if (syncService) {
                        // Handed over again even after syncServicePlaylist, which returns early
                        // when the service is on another playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service on this playlist shows the blinking time at once.
                    if (isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        blinker.start();
                    }
                }
                if ((MANAGER_BROADCAST + "PLAYLIST_EXPANDED").equals(action)) {
                    // Hidden even when no playlist came back, so the spinner never stays up.
                    hideRefreshAction();
                }
            } else if ((MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved playlist: it is built again from the resource arrays.
                expandPlaylist();
            } else if ((MANAGER_BROADCAST + "ERROR").equals(action)) {
                String status = intent.getStringExtra(MANAGER_EXTRA + "STATUS");
                // Only an expansion error ends the spinner; other error statuses leave it as it
                // is.
                if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
                    hideRefreshAction();
                }
            }
        }
    }

    /**
     * Follows the service's state, position, text and error broadcasts for the controls of this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Another screen's playback doesn't touch these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            String action = intent.getAction();
            if ((SERVICE_BROADCAST + "STATE_CHANGED").equals(action)) {
                // STATE carries a PlaybackState constant name; each state sets the controls
                // differently.
                switch (AudioService.PlaybackState.valueOf(intent.getStringExtra(SERVICE_EXTRA + "STATE"))) {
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
                        // A stop blanks the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinker.start();
                        break;
                    case Preparing:
                        // A new track is starting: its text shows, Pause shows, and the time
                        // restarts at 0:00.
                        setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updateSeekBar sets the new duration and starts the once-a-second
                        // progress loop again.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                }
                // The rows are redrawn after every state change.
                notifyListChanged();
            } else if ((SERVICE_BROADCAST + "POSITION_CHANGED").equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int progress = intent.getIntExtra(SERVICE_EXTRA + "SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
            } else if ((SERVICE_BROADCAST + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                // Empty text shows as no_track. While stopped, new text blanks the title unless it
                // already reads no_track.
                String status = intent.getStringExtra(SERVICE_EXTRA + "NOW_PLAYING_TEXT");
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    status = "";
                }
                setTrackTitle(status);
            } else if ((SERVICE_BROADCAST + "ERROR").equals(action)) {
                // A null message leaves the title as it is.
                String message = intent.getStringExtra(SERVICE_EXTRA + "ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
