/*
 * Shows a list of audio tracks and lets the user play them through a bound AudioService, cache
 * them through a bound AudioCacheService, share them, inspect their tags and set them as ringtone,
 * notification or alarm sound. The list is built directly from resource arrays, or loaded and
 * expanded by Audio58838_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * undoes all of it, so most state that depends on a service is only valid between those two calls.
 * Control taps and menu choices become action intents sent to AudioService, and its broadcasts
 * update the title, seek bar, buttons and list. Shuffle and repeat modes are kept in shared
 * preferences and pushed into both the activity's playlist and the service.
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
 * The activity is its own click listener for the player buttons, and its own item-click and
 * context-menu source for PlaylistAdapter, which receives `this` for both roles when refreshList
 * creates the adapter.
 */
public class Audio58838 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator {
    // region Private Members

    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for the managed dialogs. DIALOG_SCANNING_FILE is a progress dialog whose
     * onPrepareDialog starts the tag lookup; when the lookup ends it is removed and
     * DIALOG_TRACK_INFO is shown with the fields it filled.
     */
    static final int DIALOG_SCANNING_FILE = 3;

    /**
     * Shared by all instances; only isParentReachable uses it, to allow up-navigation when it
     * validates the "material" check for this activity.
     */
    private static MivorioActivity.ThemeValidator themeHelper = new MivorioActivity.ThemeValidator();
    private static boolean showHints = true;

    /**
     * -1 means the app name index has not been looked up; onCreate fills it once. The share
     * fallback text uses it to pick the app name.
     */
    int appNameIndex = -1;
    /**
     * Set only from onToolbarSwatchReady when a real swatch (not -1) arrives, and used there as
     * the background of the player controls.
     */
    private int toolbarSwatch;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track position remembered across the
     * write-settings and storage permission round trips; -1 in either means nothing is pending.
     * The type doubles as the request code of requestPermissions, so onRequestPermissionsResult
     * can switch on it.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Mirrors whatever setTrackTitle last showed, even when the title view is missing. It is saved
     * and restored with the instance and compared with the no_track string to decide whether a new
     * title may replace it.
     */
    private String statusText;

    /**
     * One Toast is created lazily and reused by showToast, so repeated mode changes replace its
     * text instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Both colors are recomputed by applyThemeColors. accentColor tints play, pause, prev, next,
     * the title and times, and an active shuffle or repeat indicator; controlColor tints an
     * inactive indicator.
     */
    private int accentColor = 0xdfffffff;
    private int controlColor = 0xdfffffff;

    /**
     * Obtained in onCreate; the receivers registered with it in onStart are unregistered with it
     * in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Code touching it
     * checks it for null first or goes through isPlayingThisPlaylist, which does.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true once the connection is up; serviceBinding is raised when a bind is
     * requested (onStart or playTrack) and tells onStop that unbindService must be called.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on every bind. If the service holds a non-empty list that isSamePlaylist with ours,
        // this activity adopts the service's instance, so both refer to one list object. If the
        // service holds no list or an empty one, the service is given this activity's list. If the
        // service holds a different non-empty list, it keeps playing that list untouched. In the
        // first two cases startIndex is reset to 0 and continue-playback is turned off.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries the service in serviceRef; the reference it yields may be null,
            // which is why the following steps test audioService before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so the seek bar and buttons
            // first reflect whether the service already plays a list that isSamePlaylist with this
            // one.
            updatePlayerUi();

            // A service that is paused on this playlist makes the current time blink, matching
            // what the Paused broadcast would have done had the activity been listening.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist != null && playingPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(playingPlaylist)) {
                        playlist = playingPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Autoplay requests that refreshList could not serve because the service was not
                // connected yet are consumed here. autoPlayTrack wins over autoPlayFirst, and both
                // are cleared so the request runs once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // getShuffleMode and getRepeatMode may fall back to values from the service, so the
            // indicators are redrawn after it is connected.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Once connected, the cache service loads the shared cache file and then selects this
            // activity's own cache file; the load comes first so the selection has data to act on.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.selectCache("Audio58838_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // cacheLink is dropped together with the connection.
            cacheLink = null;
        }
    };

    /**
     * State flipped by each blinker run; starting from false, the first run hides the time view
     * and the next one shows it again.
     */
    private boolean blinkVisible = false;
    /**
     * Each run flips the current time view between visible and invisible, which makes it blink while
     * paused. stopStatusBlink leaves it visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Switches for the context-menu actions. They are checked twice: when onCreateItemContextMenu
     * adds an entry and again in onContextItemSelected before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu shows the share item as an always-visible action with an
     * icon; when false the item is removed.
     */
    private boolean shareInMenu = true;

    private CacheLink cacheLink;

    /**
     * The list shown in the RecyclerView. It is null until built in onCreate or delivered by the
     * playlist manager, and may be replaced by the service's own instance in onServiceConnected so
     * both refer to one object.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    /**
     * Created with the activity, so it posts to the main thread; background lookup callbacks use
     * it to touch dialogs and fields on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it is playing. It reposts itself only while isPlaying
     * is true, so pausing or stopping ends the loop without any explicit cancel. A position of -1
     * means the service has none, and the time text then reads 0:00.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    /**
     * View references looked up lazily by their setters. trackTitleView and seekBar are cleared in
     * onStop, and trackTitleView also in playTrack, forcing a fresh lookup.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * State of the track info dialog. The strings fill its sections, and trackInfoScrollY restores
     * its scroll offset; all of them are written in onSaveInstanceState and read back in onCreate
     * so the dialog reappears unchanged after recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True from the moment the info dialog is shown until OK or cancel; updateTrackInfoView does
     * nothing while it is false, and a true value survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being looked up. It is set before DIALOG_SCANNING_FILE is shown, read
     * in onPrepareDialog and cleared when the lookup ends, and is parceled on save so a pending
     * lookup restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;

    /**
     * Compared by hasNewHtml with a live stream uri: a network metadata lookup runs only when the
     * uri differs from this value. It is kept across recreation under the "LastBad7Html" key.
     */
    volatile String lastHtml;

    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the resource arrays call for the playlist manager to expand the list; it gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * A spinner request that could not be honoured because the refresh menu item did not exist
     * yet; onCreateOptionsMenu starts the spinner when the item appears.
     */
    private boolean refreshAnimating;
    private MenuItem refreshItem;
    /**
     * Keeps the refresh item in the options menu; refreshItem is null whenever that item was
     * removed.
     */
    private boolean needRefreshAction;
    /**
     * Track index to play once both list and service are ready, -1 for none; autoPlayFirst asks
     * for track 0 instead. Both are consumed by refreshList or onServiceConnected, whichever runs
     * with both ready.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    /**
     * Display rotation captured in onCreate, -1 when no display was available.
     */
    private int displayRotation = -1;

    /**
     * Each receiver is non-null only while registered, between onStart and onStop; the null checks
     * in onStart prevent a second registration.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask syncTask;

// endregion

// region Interface Implementation

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as -1 for a row without a position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

// endregion

// region Base Class Overrides

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio58838_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        // Up-navigation to the parent is allowed only when the theme check for "material" passes.
        return themeHelper.isValid(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                // Refusal drops the pending request so a later grant does not act on it.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // This handles the click for the player controls.
    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }
        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // The intent targets the bound service's runtime class with the action string the
                // service itself supplies.
                Intent intentAudioService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intentAudioService.putExtra("com.mivorio.dev452380.app450696.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intentAudioService.putExtra("com.mivorio.dev452380.app450696.extra.PLAYER_TYPE", 0);
                startService(intentAudioService);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state in a
            // toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                String modeText = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, modeText);
            }
            else {
                String modeText = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, modeText);
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step announced with a
            // toast; for example a tap while ONE_TRACK is active selects ALL_TRACKS and shows the
            // repeating_all_songs text.
            Playlist.RepeatMode mode = getRepeatMode();
            String modeText;
            switch (mode) {
                case OFF:
                    modeText = getString(R.string.repeating_current_song);
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, modeText);
                    break;
                case ONE_TRACK:
                    modeText = getString(R.string.repeating_all_songs);
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, modeText);
                    break;
                case ALL_TRACKS:
                    modeText = getString(R.string.repeat_is_off);
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, modeText);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set by onCreateItemContextMenu; -1 marks an entry from
        // another menu, which goes to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Sound cases need write-settings access first. Choosing the alarm entry on track 4
            // without it calls requestWriteSettingsPermission(3, 4); after the settings screen
            // returns, onActivityResult resumes with setSoundWithPermission(3, 4).
            case 1:         // Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);

                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:         // Notification
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);

                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:         // Alarm
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);

                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:         // Share
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // describeTrack returns "" when the item has neither title nor uri,
                            // and the text then falls back to "listening to" the app name.
                            String listeningTo = describeTrack(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppHelper.getAppName(this, appNameIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:         // Get track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to decide which lookup to start.
                        pendingItem = audioItem;
                        showDialog(DIALOG_SCANNING_FILE);
                    }
                }

                break;

            case 11: {
                // Download the selected track and play it once it is available.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // Downloads a non-stream track and plays it later. A PLAY intent
                            // naming the track, playlist and playlist-manager prefix, with a
                            // pending reload intent for the playlist file, is wrapped in a
                            // PendingIntent and handed to the cache service as the autoplay
                            // intent. Each PendingIntent gets a fresh RequestCodes.next() code,
                            // because PendingIntents whose intents differ only in extras are
                            // otherwise matched to one another.
                            int requestCode = RequestCodes.next();
                            String title = audioItem.title;
                            Intent intent = new Intent(
                                    "com.mivorio.dev452380.app450696.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev452380.app450696.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev452380.app450696.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev452380.app450696.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.mivorio.dev452380.app450696.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio58838_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev452380.app450696.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio58838_PlaylistManager.loadIntent(this, "Audio58838_playlist.json");
                            intent.putExtra("com.mivorio.dev452380.app450696.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pending = PendingIntent.getService(this, requestCode,
                                    intent, 0);
                            if (pending != null) {
                                // Bound: call the cache service directly. Unbound: start it with a
                                // DOWNLOAD intent carrying the same uri, autoplay flag and pending
                                // intent.
                                if (audioCacheService != null) {
                                    // We are bound to the service.
                                    audioCacheService.download(audioItem.uri, false, true, pending);
                                } else {
                                    // We are not bound to the service.
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev452380.app450696.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev452380.app450696.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev452380.app450696.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev452380.app450696.extra.AUTOPLAY_INTENT", pending);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            break;

            case 12: {
                //Download single track to cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // Same download as above without autoplay; live streams and
                            // non-downloadable items are skipped.
                            if (audioCacheService == null) {
                                Intent intent = new Intent(
                                        "com.mivorio.dev452380.app450696.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev452380.app450696.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev452380.app450696.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                }
            }
            break;

            case 13: {
                //Remove from cache.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            case 14: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case 16: {
                // Pause the selected item if it is the one playing.
                if (audioService != null && playlist != null) {
                    // The pause is sent only when the service plays this list and the selected
                    // position is its current index; pausing any other row would otherwise pause
                    // an unrelated track.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
            }
            break;

            case 17: {
                // Stop the selected item if it is the one playing.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
            }
            break;

            case 18: {
                // Rewind the selected item and reset its cache progress.
                if (audioService != null && playlist != null) {
                    // For the playing item the player seeks to 0 and its cached progress is reset;
                    // for any other item only the cached progress is reset, which needs the bound
                    // cache service. The list is redrawn after either.
                    boolean playingSelectedList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingSelectedList && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case 19: {
                //Delete from cache.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deleting works without a binding too, by starting the cache service with
                        // a DELETE intent for the uri.
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "com.mivorio.dev452380.app450696.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev452380.app450696.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every recognised group reports the item as handled, even when a guard skipped the
        // action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio58838_activity_title);

        // Streaming player controls included here.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout is inflated before the buttons are looked up below. NO_ID lets
            // the inflated root keep the id from its own layout, and a failed inflation hides the
            // stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View layout = stub.inflate();
            if (layout == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler; it is used without a null check, and refreshList
        // later attaches the adapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; a recreated instance starts at -1 again and repeats the lookup.
        if (appNameIndex == -1) {
            appNameIndex = AppHelper.getAppNameIndex(this);
        }

        // Restores the track info state. restoringTrackInfo becomes true when the info dialog was open
        // or a lookup was pending, and then the playlist below is loaded with a max age of 0
        // instead of 24 hours.
        boolean recreating = savedInstanceState != null;
        boolean restoringTrackInfo = false;
        // Both a showing dialog and a pending lookup set restoringTrackInfo, so either one
        // shortens the playlist load's maximum age.
        if (recreating) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown again right away, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is a track index, with -1 for none. It is used once, when both the
            // list and the service are ready, in refreshList or onServiceConnected. After a
            // recreation the request still pending comes from the saved state.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1)
                    : savedInstanceState.getInt("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // Three start paths: while the manager is already loading or expanding, nothing new is
        // started; an expandable list is loaded from its saved file through the manager; otherwise
        // the list is built synchronously from the resource arrays and shown at once.
        if (!Audio58838_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check to see if playlist needs to be expanded
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio58838_track_types,
                    R.array.Audio58838_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                //This will populate the playlist
                long cacheTimeout = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                loadPlaylist(cacheTimeout);
            }
            else
            {
                // Start fresh
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // This key and these settings mirror expandPlaylist, so a list built here and one
                // built by the manager carry the same key, type, modes and owner.
                expander.key = "Audio58838/playlist_4";
                expander = expander.setResources(this,
                        R.array.Audio58838_track_files,
                        R.array.Audio58838_track_titles,
                        R.array.Audio58838_track_descriptions,
                        R.array.Audio58838_track_types
                );
                expander.type = Playlist.PlaylistType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            // Only a fresh start recomputes whether a refresh action is needed; a recreated
            // instance kept the saved value.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio58838_track_types, R.array.Audio58838_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion keeps its spinner across recreation; startRefreshAnimation
            // defers it until the menu exists.
            if (Audio58838_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Initialize the volume control to the "music" channel so that it doesn't bleed into other channels.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the accent from the toolbar theme instead of a given
        // text color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;

        switch (id) {
            // The inflated view is kept in trackInfoView so updateTrackInfoView can fill it and
            // onSaveInstanceState can read its scroll offset. OK and cancel both clear
            // showingTrackInfo, so a dismissed dialog is not restored.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this);
                dialog = builder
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
                return dialog;

            // Cancelling the progress dialog cancels the running lookup, forgets the item and
            // removes the dialog, so the next showDialog builds it anew and onPrepareDialog starts
            // a fresh lookup. Without a running task none of this happens.
            case DIALOG_SCANNING_FILE:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_SCANNING_FILE);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is turned into an always-visible action with its own icon.
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the list can be expanded; a spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes building the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled so its callback cannot post dialog work to a destroyed activity.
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
            // The scroll position is saved before expanding so refreshList can restore it when the
            // expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle entries leave handled false, so the base class also receives them after
            // the mode changes.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }

            // Repeat entries act only with a playlist present; without one they fall through to
            // the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String listeningTo = "";

                // The service's now-playing text wins when it has a track, plus the item's uri if
                // it is a shareable link. For example, playing "Song A" with a shareable uri gives
                // the listening_to text for "Song A" followed by a space and the uri. Without a
                // track, the list's current item is described instead, and an empty result falls
                // back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableLink()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }

                        listeningTo += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = describeTrack(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppHelper.getAppName(this, appNameIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);

                startActivity(intent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intentAudioService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intentAudioService);
                }

                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and the playlist's playback state are written to preferences here so
        // they survive the activity going away.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                updateTrackInfoView();
                break;

            case DIALOG_SCANNING_FILE:
                // Chooses the lookup. A live stream whose uri differs from lastHtml runs
                // MetadataTask; an unchanged uri shows empty stream info at once. Other items read
                // tags with AssetInfoTask for bundled assets or FileInfoTask for files. Results
                // reach the UI through handler posts. pendingItem stays set while a task runs so
                // onSaveInstanceState can save it.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            MetadataTask.TrackLookupListener shoutcastListener = new MetadataTask.TrackLookupListener() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info) {
                                    onMetadataLoaded(info);
                                }
                                public void onMetadataLoaded(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };

                            MetadataTask metadataTask = new MetadataTask(shoutcastListener);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        TrackDetailsListener localListener = new TrackDetailsListener() {
                            @Override
                            public void onTrackDetails(TrackDetails details) {
                                // A track that can't be read has no tags.
                                TrackDetails tags = details != null ? details : new TrackDetails();
                                onTrackInfoLoaded(tags.title, tags.artist, tags.album, tags.year);
                            }
                            public void onTrackInfoLoaded(String title, String artist, String album, String year) {
                                infoTask = null;
                                pendingItem = null;
                                // An empty or missing title tag falls back to the item's own
                                // title, while the other tags stay as read; the empty stream
                                // section is then hidden by updateTrackInfoView.
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Removing, rather than dismissing, the progress dialog
                                        // makes the next showDialog rebuild it and run
                                        // onPrepareDialog again.
                                        removeDialog(DIALOG_SCANNING_FILE);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(localListener);
                            infoTask = assetTask;

                            try {
                                String path = item.uri;
                                String folder = playlist.folder;
                                // Assets live under the playlist's folder when it has one; folder
                                // "audio" and uri "a.mp3" open "audio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // An asset that cannot be opened still ends with the info dialog,
                                // filled only from the item.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_SCANNING_FILE);
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(localListener);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Nothing is pending, as after a recreation with no saved item, so the
                    // progress dialog is simply taken down.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_SCANNING_FILE);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry for the current shuffle mode; SEQUENTIAL maps to the off entry
        // and anything else to on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // The off entry is the default, so only ONE_TRACK and ALL_TRACKS need their own
                // case.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed by setSoundWithPermission; a grant
        // finishes the remembered request with pendingTrackIndex.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared for every result, granted or not.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable list rechecks the manager: an EXPANDED status expands again,
        // and a SAVED status reloads the file with a 24-hour maximum age.
        if (playlistExpandable) {
            // Check for playlist expansion.
            AdManager.refresh();
            PlaylistStatus status = Audio58838_PlaylistManager.getStatus(this);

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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a lookup is pending; onCreate treats its presence as a
        // lookup to restart.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is left out and onCreate restores 0.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bind while one is already pending. Both flags are cleared
        // in onStop, which undoes the bind, pending or not.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intentAudioService = new Intent("com.mivorio.dev452380.app450696.audio.action.START", null, this, AudioService.class);
            intentAudioService.putExtra("com.mivorio.dev452380.app450696.extra.PLAYER_TYPE", 0);
            bindService(intentAudioService, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever no connection is up yet.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev452380.app450696.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers use LocalBroadcastManager, so only broadcasts sent through it within
        // the app reach them.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app450696.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev452380.app450696.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev452380.app450696.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev452380.app450696.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev452380.app450696.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // AudioService
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app450696.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev452380.app450696.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app450696.Audio58838.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev452380.app450696.Audio58838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev452380.app450696.Audio58838.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev452380.app450696.Audio58838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev452380.app450696.Audio58838.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The UI is refreshed right away; it is refreshed again once the player connection
        // arrives.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved to its file unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio58838_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // serviceBinding is set by every bind request, so this unbinds even a bind still waiting
        // for its connection, and clears both flags so onStart binds again.
        if (serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These references are dropped so the next onStart looks up fresh views.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int autoTextColor) {
        // -1 means no swatch; the controls then keep their background while the text color is
        // still applied.
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyThemeColors(autoTextColor);
    }

// endregion

// region Overridable Overrides

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

// endregion

// region Event Handling

    public
    class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Service broadcasts only matter while the service plays this activity's list; all of
            // them are ignored otherwise.
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The state name is mapped back to PlaybackState. Preparing resets position and shows
            // the pause button; Stopped resets position and shows play; Playing refreshes the
            // whole player; Paused shows play and starts the blink.
            if ("com.mivorio.dev452380.app450696.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app450696.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBarAndTime();
                        updatePlayPauseButtons(false);
                        stopStatusBlink();

                        // This line makes the title go blank when stopped.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev452380.app450696.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED carries the new position, default 0, which sets the seek bar
                // and the time text.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev452380.app450696.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev452380.app450696.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingText = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track string; while stopped, any other text is
                // blanked unless the title already reads no_track.
                if (playingText == null || playingText.length() == 0) {
                    playingText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        playingText = "";
                    }
                }
                setTrackTitle(playingText);
            } else if ("com.mivorio.dev452380.app450696.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev452380.app450696.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.ERROR_MESSAGE");
                // An error message replaces the title; a broadcast without one changes nothing.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public
    class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receives without acting.
         */
        @Override
        public
        void onReceive(Context context, Intent intent) {
        }
    }

// endregion

// region Private Methods

    private void applyThemeColors(int textColor) {
        // -1 asks for the text color of the toolbar theme; if the theme attribute resolves to 0,
        // accentColor keeps its previous value.
        if (textColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(Audio58838.this, R.attr.toolbar_theme);
            if (theme != 0) {
                int themeStyle = ThemeUtils.getThemeStyle(Audio58838.this, theme);
                accentColor = ThemeUtils.getTextColor(themeStyle);
            }
        }
        else {
            accentColor = textColor;
        }

        // controlColor starts equal to the accent and becomes a blend of the toolbar theme style
        // and the accent when that theme resolves.
        controlColor = accentColor;
        int theme = ThemeUtils.getAttrResourceId(Audio58838.this, R.attr.toolbar_theme);
        if (theme != 0) {
            int themeStyle = ThemeUtils.getThemeStyle(Audio58838.this, theme);
            controlColor = ThemeUtils.blendColor(themeStyle, accentColor);
        }

        // Transport buttons and texts take the accent, while the shuffle and repeat indicators
        // start with controlColor until their update methods pick a color by mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    private
    boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; earlier releases grant writing settings
        // with the install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    private
    boolean hasNewHtml(String url) {
        // True for any non-null uri other than the last one recorded; a null uri counts as nothing
        // new.
        return url != null && !url.equals(lastHtml);
    }

    private
    boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, a device
        // without a phone radio, returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static
    boolean isStorageMounted() {
        // External storage must be mounted for the ringtone service to be started.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private
    void loadPlaylist(long maxCacheAge) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a not-loaded answer
        // starts an expansion. maxCacheAge 0 accepts only a file with age 0, and 86400000 accepts
        // one up to 24 hours old.
        Intent intent = new Intent("com.mivorio.dev452380.app450696.Audio58838.PlaylistManager.action.LOAD", null, this, Audio58838_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME", "Audio58838_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);

        startService(intent);
    }

    private
    void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev452380.app450696.Audio58838.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio58838_PlaylistManager.class);
        // The manager receives an empty template list carrying the key, type, modes and owner,
        // plus the resource arrays to fill it from. It saves after expanding and answers with
        // PLAYLIST_EXPANDED or ERROR, both of which stop the spinner started here.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio58838/playlist_4";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio58838_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILES_RES_ID", R.array.Audio58838_track_files);
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio58838_track_titles);
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio58838_track_descriptions);
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio58838_track_types);

        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME", "Audio58838_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    // Fills the track info fields from the item and, for a live stream, its server status.
    private
    void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Only real stream info adds the song line and the server status block. For item "Radio X"
        // playing "Tune", the title becomes "Radio X", two line separators, then "Tune"; a
        // non-zero online flag picks the online string.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            trackInfoShoutcast =
                    getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            separator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                            separator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            separator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            separator +
                            getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Streams carry no tags, so artist, album and year are emptied and their sections hide.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Hooks of the helper listeners: end the lookup, fill the views from the fields (as
    // onPrepareDialog does when DIALOG_TRACK_INFO is shown) and ready the info dialog.
    void resetTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Fills the inflated dialog from the fields. Each of artist, album, year, stream status and
     * description hides its heading, divider and text together when empty and shows all three
     * otherwise. A missing title shows track_has_no_title.
     */
    void updateTrackInfoView() {
        if (!showingTrackInfo || trackInfoView == null) {
            return;
        }
        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
            tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
        }

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(trackInfoArtist);
                tv.setVisibility(View.VISIBLE);
            }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(trackInfoAlbum);
                tv.setVisibility(View.VISIBLE);
            }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear == null || trackInfoYear.length() == 0) {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(trackInfoYear);
                tv.setVisibility(View.VISIBLE);
            }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(trackInfoShoutcast);
                tv.setVisibility(View.VISIBLE);
            }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(trackInfoDescription);
                tv.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The scroll is posted so it runs after layout, when the description's height
                    // is known; it is restored only when a description is shown.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
    }

    void clearTrackInfoState() {
        trackInfoScrollY = 0;
    }

    /**
     * May be called from a lookup task's callback; only field clearing happens here, and all
     * dialog work is posted to the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        // This prevents the next dialog from being started as soon as it ends
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public
                void run() {
                    // The progress dialog is removed before the fields are filled and the info
                    // dialog opens with its scroll at the top.
                    removeDialog(DIALOG_SCANNING_FILE);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private
    void playTrack(int index) {
        if (playlist != null) {
            // The list's current index moves even when playback cannot start. The item comes from
            // the adapter, so the index must be valid there; without an item or a service nothing
            // is sent.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        // Start streaming through service
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intentAudioService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intentAudioService.putExtra("com.mivorio.dev452380.app450696.extra.TRACK_INDEX", index);
            startService(intentAudioService);
            // Cleared so the next title update looks the view up again.
            trackTitleView = null;

            // The play intent has already started the service; without a binding the same intent
            // is also used to bind, so onServiceConnected will refresh the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intentAudioService, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    private
    void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as click and menu source; later calls
        // only swap its playlist. The saved scroll position is restored afterwards.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio58838));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Autoplay fires only when the service is idle for this list: stopped, or paused on
            // another list. With autoPlayTrack 2 and the service paused on another list, track 2
            // plays; while the service plays, the request is dropped. Either way it is consumed.
            if (autoPlayTrack >= 0) {
                boolean differentPlayingPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && differentPlayingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean differentPlayingPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && differentPlayingPlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    private
    void requestWriteSettingsPermission(final int type, final int trackIndex) {
        // The pending request is stored before the dialog so onActivityResult can finish it when
        // the settings screen returns.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The system write-settings screen is opened for this package;
                                // request code 50 ties its return to onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev452380.app450696"));
                                startActivityForResult(intent, 50);
                            }
                            break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private
    void resetSeekBarAndTime() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private
    void restoreListPosition() {
        // getPreferences is private to this activity class; "listIndex" defaults to 0, the top of
        // the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private
    SharedPreferences getPrefs() {
        // Holds the REPEAT_MODE and PLAYLIST_MODE entries written by setRepeatMode and
        // setShuffleMode.
        return getSharedPreferences("com.mivorio.dev452380.app450696.AudioActivity", MODE_PRIVATE);
    }

    private
    Playlist.RepeatMode getRepeatMode() {
        // The stored value defaults to OFF, so the playlist and service fallbacks are used only
        // when the preferences cannot be opened.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private
    Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String jsonMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // The stored enum name is turned back into the mode with valueOf.
            mode = Playlist.RepeatMode.valueOf(jsonMode);
        }
        return mode;
    }

    private
    Playlist.ShuffleMode getShuffleMode() {
        // As with repeat, the stored value defaults to SEQUENTIAL, so the playlist and service
        // fallbacks apply only without preferences.
        Playlist.ShuffleMode mode = loadShuffleMode();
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

    private
    Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String jsonMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(jsonMode);
        }

        return mode;
    }

    private
    void savePlaylistFile() {
        // The playlist is handed over through the manager's static setter before the SAVE action
        // starts, since the intent only names the file; the PLAYLIST_SAVED answer is not acted on.
        Intent intent = new Intent("com.mivorio.dev452380.app450696.Audio58838.PlaylistManager.action.SAVE", null, this,
                Audio58838_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME", "Audio58838_playlist.json");
        Audio58838_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private
    void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, when no row is fully visible, becomes 0.
            // The playback state and current track are saved with it, and commit writes
            // synchronously.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private
    void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private
    void setRepeatMode(Playlist.RepeatMode mode, String text) {
        // The mode goes to the service, the local list, the indicator and preferences; a null or
        // empty text, as from the options menu, shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private
    void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        // Turning shuffle on reorders the local list at once.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when there is no local list or hasSameOrder
            // reports a different order, so a list shared with the activity is not shuffled a
            // second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private
    void setRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: mounted storage, a playlist, a valid item, not a live stream, and
        // no ringtone on a device without telephony. Only then does SetRingtoneService get the
        // item, its folder and the type; its results arrive at SetRingtoneReceiver.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev452380.app450696.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev452380.app450696.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev452380.app450696.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private
    void setSoundWithPermission(int type, int trackIndex) {
        // Stored first so onRequestPermissionsResult, reached by either request path below, knows
        // which sound and track to set.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, the confirm dialog explains first; OK then
            // requests the permission with the pending type as request code, and Cancel drops the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio58838.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Storage access is granted: type 1, 2 or 3 maps to the RingtoneManager ringtone,
            // notification or alarm type, and the pending request is cleared.
            switch (type) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }

    }

    private
    void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private
    void setTrackTitle(String trackTitle) {
        // statusText changes even when the view is missing, so the saved state keeps the latest
        // title.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private
    void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; the button constant passed to it tells OK from Cancel.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    private
    void showToast(String message) {
        // Empty or null messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Brings the list playlist and the service playlist into the same state before handing it to the service.
    private
    void syncPlaylistWithService(Playlist newPlaylist) {
        // If the service has a list that isEqualTo the activity's, or isSamePlaylist with the new
        // one, the new list takes over its position and playback state; if the service holds a
        // different list, it keeps it and the method returns. Without a service list the new one
        // is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted when its item is the one the service
                    // plays; otherwise the playing item is searched in the new list, first as an
                    // item and then by uri. An index that is not valid there leaves the current
                    // index alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so the rows show play or
                // pause correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private
    void startRefreshAnimation() {
        // With no refresh item yet, the flag stays raised and onCreateOptionsMenu starts the
        // spinner once the item exists; otherwise the action view expands now and the flag is
        // lowered.
        refreshAnimating = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        }
    }

    private
    void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    private
    void stopStatusBlink() {
        // Both the blinker is stopped and the view made visible, since the blink may have ended on
        // the hidden phase; without a looked-up time view nothing happens.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private
    void updatePlayerUi() {
        // The seek bar is looked up on every call. When the service plays this list it is enabled
        // and sized to the track's duration, the title is filled when still blank, and the ticker
        // starts if playing; otherwise everything resets to the no_track state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // A title already set by a broadcast is kept; only a missing view, missing
                    // text or the no_track placeholder is replaced by the service's text.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // A drag seeks the service only while it plays this list, but the
                                // time text follows the finger either way.
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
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
                stopStatusBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private
    void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and the service plays this list; exactly one of
        // the two buttons is visible.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

// endregion

    private String describeTrack(AudioItem item) {
        // Builds "title (artist, album, year)" from whichever parts exist, adds the uri when it is
        // a shareable link, and wraps the result in listening_to. For title "Song", artist "Band"
        // and year "1999", the core is "Song (Band, 1999)". Without a title only the uri is used;
        // with neither, "" is returned unwrapped.
        String listeningTo = "";
        if (item != null) {
            String trackTitle = item.title;
            boolean hasTitle = trackTitle != null && trackTitle.length() > 0;
            String trackArtist = item.artist;
            String trackAlbum = item.album;
            String trackYear = item.year;
            if (hasTitle) {
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                listeningTo = trackTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    listeningTo += " (";
                    if (hasArtist) {
                        listeningTo += trackArtist;
                        if (hasAlbum) {
                            listeningTo += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            listeningTo += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        listeningTo += trackAlbum;
                        if (hasYear) {
                            listeningTo += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        listeningTo += trackYear;
                    }
                    listeningTo += ")";
                }
                if (item.hasShareableLink()) {
                    listeningTo += listeningTo.length() > 0 ? " " : "";
                    listeningTo += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }
        listeningTo = listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : listeningTo;
        return listeningTo;
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to their names; every caller passes one of them,
        // and any other value throws IllegalArgumentException.
        int stringId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

// region CacheSyncTask
    final
    class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services are read from the background thread; it must be
         * assigned before execute.
         */
        Audio58838 owner;

        @Override
        protected
        Object doInBackground(Object[] params) {
            boolean updated = false;
            // Without a playlist or a bound cache service nothing is synced and the result is
            // false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean autoCache = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list, isPlaying is tested against an empty
                    // item.
                    AudioItem playingItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    // Sync download states.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isPlaying = item.isSameTrack(playingItem);
                            if (owner.audioCacheService.isCached(key)) {
                                // Item exists in cache map.
                                CacheItem cached = owner.audioCacheService.getCacheItem(key);

                                // Pinned entries lose their cached flag when auto-caching is off,
                                // the file name is empty or the file is gone.
                                if (cached.pinned) {
                                    boolean cacheOk = false;
                                    if (autoCache && owner.audioCacheService != null &&
                                            cached.fileName != null && cached.fileName.length() > 0) {
                                        File cachedFile = new File(owner.audioCacheService.getCachePath(cached.fileName));
                                        cacheOk = cachedFile.exists();
                                    }

                                    if (!cacheOk) {
                                        owner.audioCacheService.setCached(key, false);
                                        updated = true;
                                    }
                                }
                                else {

                                    CacheItem.CacheState state = cached.state;
                                    // Unpinned DOWNLOADED entries are confirmed as cached if their
                                    // file exists, or reset to NONE; either way the list counts as
                                    // updated.
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheOk = false;
                                        if (autoCache && owner.audioCacheService != null &&
                                                cached.fileName != null && cached.fileName.length() > 0) {
                                            File cachedFile = new File(owner.audioCacheService.getCachePath(cached.fileName));
                                            cacheOk = cachedFile.exists();
                                        }

                                        if (cacheOk) {
                                            owner.audioCacheService.setCached(key, true);
                                        } else {
                                            owner.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }

                                // Then test the item for queued download
                                CacheItem.CacheState state = cached.state;
                                // Queued entries start downloading when auto-download is on; a
                                // PLAYING or STREAMING mark on an item that is not the current
                                // track becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !isPlaying) {
                                        owner.audioCacheService.setStatus(
                                                key, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The track playing from this list is marked STREAMING or PLAYING
                            // while it plays, and PAUSED while paused.
                            if (playingThisPlaylist && isPlaying) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(
                                                key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(
                                                key, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(
                                            key, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {

                    // Sync download states.
                    int count = owner.playlist.size();
                    // Without a player service only the file checks above run; play states are
                    // left untouched.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (owner.audioCacheService.isCached(key)) {
                                // Item exists in cache map.
                                CacheItem cached = owner.audioCacheService.getCacheItem(key);

                                if (cached.pinned) {
                                    boolean cacheOk = false;
                                    if (autoCache && owner.audioCacheService != null &&
                                            cached.fileName != null && cached.fileName.length() > 0) {
                                        File cachedFile = new File(owner.audioCacheService.getCachePath(cached.fileName));
                                        cacheOk = cachedFile.exists();
                                    }

                                    if (!cacheOk) {
                                        owner.audioCacheService.setCached(key, false);
                                        updated = true;
                                    }
                                }
                                else {

                                    CacheItem.CacheState state = cached.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheOk = false;
                                        if (autoCache && owner.audioCacheService != null &&
                                                cached.fileName != null && cached.fileName.length() > 0) {
                                            File cachedFile = new File(owner.audioCacheService.getCachePath(cached.fileName));
                                            cacheOk = cachedFile.exists();
                                        }

                                        if (cacheOk) {
                                            owner.audioCacheService.setCached(key, true);
                                        } else {
                                            owner.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            return updated;
        }

        @Override
        protected
        void onCancelled() {
        }

        @Override
        protected
        void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // The list is redrawn only when some cache state changed and the task was not
            // cancelled.
            if (!isCancelled() && updated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

// endregion

// region PlaylistManagerReceiver
    public
    class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev452380.app450696.Audio58838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service has no list or plays
                // the old one, so the new list can follow it into the service.
                boolean playingOriginal = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio58838_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved modes override those stored in the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back to the file at once.
                    savePlaylistFile();

                    if (playingOriginal) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    // A service paused on the new list makes the time blink.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev452380.app450696.Audio58838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev452380.app450696.Audio58838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handover as for a loaded list, without a save, since expandPlaylist asked
                // the manager to save after expanding; the spinner stops whether or not a list
                // arrived.
                boolean playingOriginal = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio58838_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingOriginal) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev452380.app450696.Audio58838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev452380.app450696.Audio58838.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name is mapped back to PlaylistStatus; only ERROR_EXPANDING acts,
                    // stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL resets the shuffle drawable and tints it with controlColor; SHUFFLE keeps the
        // drawable and tints it with the accent.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = controlColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in controlColor; ONE_TRACK shows the repeat-one icon and
        // ALL_TRACKS the plain one, both in the accent.
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = controlColor;
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

// endregion

// region SetRingtoneReceiver
    public
    class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both SetRingtoneService results are matched, but neither branch acts.
            String action = intent.getAction();
            if ("com.mivorio.dev452380.app450696.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev452380.app450696.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
// endregion

    private boolean isPlayingThisPlaylist() {
        // True only with a service, a list, and the service's list isSamePlaylist with this one;
        // receivers, transport buttons and seeking all depend on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
}
