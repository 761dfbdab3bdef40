/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a bound AudioCacheService for downloads and cached progress. On start it
 * binds both services and registers local receivers for playback, ringtone and playlist-manager
 * broadcasts, and on stop it undoes all of that. The playlist is either built in place from
 * string-array resources or loaded, expanded and saved by Audio58835_PlaylistManager, whose
 * broadcasts replace the local playlist and hand it to the service. Control buttons, options items
 * and per-row context menus become intents started on the services, while shuffle and repeat modes
 * are kept in SharedPreferences and copied onto both the local and the service playlist. Track
 * details are fetched by background tasks behind a progress dialog and shown in a second dialog
 * whose fields are carried across recreation in the saved-instance bundle.
 */
package com.mivorio.dev452380.app450696;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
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
import android.view.ViewGroup;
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
import java.util.concurrent.TimeUnit;

/**
 * Handles its own control-button clicks and the adapter's row-click and context-menu callbacks,
 * which is why refreshList passes this activity to PlaylistAdapter twice.
 */
public class Audio58835 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    /**
     * -1 until onCreate asks AppHelper for it; used only to fetch the app name for fallback share
     * text when no track text can be built.
     */
    int appNameIndex = -1;
    /**
     * Pending sound request: a REQUEST_SET_* type and a playlist index. -1 in both means
     * nothing pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Action sent by expandPlaylist; the load and save actions for the same manager are written
     * out inline where those intents are built.
     */
    private static final String ACTION_EXPAND_PLAYLIST =
            "com.mivorio.dev452380.app450696.Audio58835.PlaylistManager.action.EXPAND";
    /**
     * Set on every PlaylistExpander this screen builds, in onCreate and expandPlaylist, so both
     * builds carry the same key.
     */
    private static final String RESOURCE_KEY = "Audio58835/playlist_1";

    /**
     * Overwritten from PodcastPreferences on every onStart; the STREAM initial value holds only
     * until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTitle, kept even when the title view is missing. Saved under
     * STATUS_TEXT_KEY and compared with the no_track string to decide whether a new title may
     * overwrite the shown one.
     */
    private String statusText;
    /**
     * Created on first use by showToast and then reused, with only its text replaced, so rapid
     * mode changes update one toast.
     */
    private Toast toast = null;

    /**
     * Inflated each time onCreateDialog builds the track info dialog; read by updateTrackInfoViews
     * to fill it and by onSaveInstanceState to capture its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info ScrollView: captured in onSaveInstanceState,
     * restored in onCreate, reset to 0 for a new track, and reapplied by a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; while false
     * updateTrackInfoViews does nothing. Saved in the bundle so the flag survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * These strings are what the dialog shows; an empty or null field hides that section's
     * heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Starting tint until applyThemeColors replaces it, either from the toolbar theme's text color
     * or from a swatch.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators; applyThemeColors sets it to primaryColor and
     * then to a blend with the toolbar theme style when that theme attribute resolves.
     */
    private int secondaryColor = -536870913;
    /**
     * Swatch color applied to the bottom controls bar by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Chooses how the playlist is obtained: true sends loads, saves and expansions through
     * Audio58835_PlaylistManager, false builds it directly from the resource arrays in onCreate.
     * Saved in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Request to start track 0 once both the service and the playlist exist; consumed by
     * onServiceConnected or refreshList, and a specific autoPlayTrack takes priority over it.
     */
    private boolean autoPlayPending;

    /**
     * Found in onCreate; most handlers call getAdapter on it directly, so the layout must contain
     * R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item found in onCreateOptionsMenu while refreshNeeded is set; null when the menu
     * has not been built or holds no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before refreshMenuItem exists, so onCreateOptionsMenu can
     * replay it once the item is there.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps its refresh item; set only for expandable playlists.
     */
    private boolean refreshNeeded;
    private static boolean firstLaunch = true;

    /**
     * Static, so one validator is shared by every instance of this screen.
     */
    private static MivorioActivity.ThemeValidator themeValidator = new MivorioActivity.ThemeValidator();

    /**
     * Delegates to themeValidator with the "material" name and this activity.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeValidator.isValid(this, "material");
    }

    /**
     * Class names come from the activity_000_classes string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Managed dialog ids for showDialog and removeDialog: METADATA_DIALOG_ID is the indeterminate
     * progress shown while a lookup runs, TRACK_INFO_DIALOG_ID the results.
     */
    static final int METADATA_DIALOG_ID = 3;
    static final int TRACK_INFO_DIALOG_ID = 2;

    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop; playTrack
     * binds again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop, so onStart binds at most once per
     * start even before the connection arrives.
     */
    private boolean bindRequested = false;
    /**
     * Receives the AudioService binding requested in onStart or playTrack and reconciles the
     * service's playlist with this screen's.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // The service is reached through ServiceBinder.serviceRef; the reference may give null,
        // which the checks below allow for.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs first so the seek bar, times and play/pause buttons match whatever the service
            // is already doing.
            updateProgressUi();
            if (audioService != null)
            {
                // A service already paused on this playlist starts the time label blinking,
                // matching the Paused broadcast handling.
                if (isPlaylistActive())
                {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        if (progressBlinker != null)
                            progressBlinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                // Three cases: the service has no list or an empty one, it holds this same
                // playlist, or it holds another non-empty list, which it keeps.
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service receives this screen's playlist, without auto-play, so later
                // play intents refer to these indexes.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(Audio58835.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When both hold the same playlist the service's instance wins, keeping its
                    // current index and playback state, and the adapter is pointed at it.
                    if (Audio58835.this.playlist.isSamePlaylist(servicePlaylist))
                    {
                        Audio58835.this.playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            PlaylistAdapter savedAdapter = (PlaylistAdapter) adapter;
                            savedAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Pending launch requests run now that the service exists; a specific track index
                // wins over the generic track-0 request, and both are consumed here.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn because the mode getters can read from the service when no
            // preferences are available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; bindRequested stays set, so onStart will not bind again
            // until onStop has unbound.
            serviceBound = false;
        }
    };

    /**
     * Bound in onStart through cacheConnection; context-menu actions call it directly when bound
     * and otherwise start AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is loaded before this screen's own cache file is selected.
            cacheService.loadCache("audio_cache.dat");
            cacheService.selectCache("Audio58835_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // infoLoader is dropped along with the binding.
            cacheBound = false;
            infoLoader = null;
        }
    };

    /**
     * Keys in the activity-private preferences from getPreferences, written by saveListPosition;
     * LIST_INDEX_KEY is also read back by restoreListPosition.
     */
    private static final String LAST_STATE_KEY = "playerState";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Keys in the named preferences file from getPrefs; each mode is stored as its enum constant
     * name.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Bundle keys written by onSaveInstanceState and read by onCreate.
     */
    private static final String PROGRESS_ACTIVE_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Bundle keys for the track info dialog's state.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String STATUS_TEXT_KEY = "StatusText";

    // Extras for launch intent
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Used both as the launch intent extra and as the bundle key carrying the still-pending
     * request.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * The item whose details are being fetched; set by the context menu, cleared by showTrackInfo,
     * clearTrackInfo, cancellation and onDestroy. Saved as a Parcelable, and a restored non-null
     * value makes onCreate load the playlist with a zero max age.
     */
    AudioItem infoItem;
    /**
     * The running lookup task; cancelled by the progress dialog's cancel listener and by
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Declared volatile, so a value written on another thread is seen by the UI thread in
     * isNewBadHtml; saved and restored with the bundle.
     */
    volatile String lastBadHtml;

    private static final String LAST_BAD_7HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

    /**
     * Used both as REQUEST_SET_* types and as permission request codes, so
     * onRequestPermissionsResult can switch on the code it receives.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it differs
     * from the three sound types.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Obtained in onCreate before onStart registers receivers on it; delivers only in-process
     * broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The three receivers are non-null exactly while registered, between onStart and onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The list shown by the adapter; replaced on PLAYLIST_LOADED and PLAYLIST_EXPANDED, or by the
     * service's instance when both hold the same playlist.
     */
    private Playlist playlist;
    private static final String PLAYLIST_FILENAME = "Audio58835_playlist.json";

    /**
     * Views cached after lookup; titleView and seekBar are cleared in onStop and looked up again
     * on next use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Null until the service connects and again after onDestroy; every use checks for null first.
     */
    private AudioService audioService;
    private CacheLink infoLoader;

    /**
     * All true here, so every context-menu entry and the share action are offered; each flag is
     * also checked again when its entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Flipped on each blink tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Each run toggles the current-time label; started while playback is paused and stopped by
     * showTimeLabel, which also forces the label visible.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created during construction on the main thread, so runnables posted to it from the track
     * info code run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the playback position once a second while the service is playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Quits when the service is gone or onStop has cleared seekBar, which also ends the
            // polling loop.
            if (audioService == null || seekBar == null)
                return;

            // -1 means the service has no position; the label then shows "0:00" instead of a
            // formatted time.
            int position = audioService.getCurrentPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            // Reschedules itself only while playing, so pausing or stopping ends the loop;
            // updateProgressUi restarts it.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Builds the share text, e.g. title "Song", artist "A", year "1999" gives "Song (A, 1999)". A
     * stream URL is appended after a space. Without a title the uri alone is used, and a null item,
     * or one with neither, gives empty text.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String name = item.title;
            if (name != null && (name.length() > 0))
            {
                String year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;

                String artist = item.artist;
                String album = item.album;
                year = item.year;
                text = name;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;

                hasYear = year != null && year.length() > 0;
                // The parts join with ", " inside parentheses in the order artist, album, year;
                // for example no artist, album "B", year "2001" gives "Song (B, 2001)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                            text += ", " + album;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }
                // The uri is appended only for items reporting a shareable link; for example "Song
                // (A)" becomes "Song (A) " followed by the uri.
                if (item.hasShareableLink())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            }
            else
            {
                // Without a title the uri alone becomes the text, and without a uri the text stays
                // empty.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    text = item.uri;
            }
        }

        // Non-empty text is wrapped in the listening_to format; empty text is returned as is so
        // callers can substitute the app name.
        String result = text.length() > 0 ? getString(R.string.listening_to, text) : text;
        return result;
    }

    /**
     * Stores the request as a pair: a REQUEST_SET_* type and a playlist index. The pair
     * is reset to -1 once the sound is set or the request is refused. After a permission prompt,
     * onRequestPermissionsResult reads it back.
     */
    private void setRingtoneWithPermission(int type, int index)
    {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        // Runs on every call, including when onActivityResult resumes a request after the
        // write-settings screen.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android asks for an explanation, the permission prompt waits for OK in the
            // explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType is used as the request code, the
                                        // same value as type, so onRequestPermissionsResult
                                        // dispatches on it.
                                        ActivityCompat.requestPermissions(
                                                Audio58835.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    // Cancel, any other button and dismissing the dialog all drop
                                    // the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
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
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // Returns with the pair still stored; onRequestPermissionsResult reads it and
                // clears it.
                return;
            }

            // Prompts directly with type as the request code; the sound is set later in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Permission already held: the sound is set immediately, mapping each REQUEST_SET_* type
        // to its RingtoneManager type; unknown types do nothing.
        switch (type)
        {
            case REQUEST_SET_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Audio58835_PlaylistManager to load PLAYLIST_FILENAME, passing maxAge as
     * MAX_AGE_MILLISECS; callers pass 0 or one day (86,400,000 ms). The outcome arrives as a
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev452380.app450696.Audio58835.PlaylistManager.action.LOAD", null, this, Audio58835_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Ends the running lookup and shows its result; the UI work is posted to handler so it runs on
     * the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Lookup state is cleared before posting, so onSaveInstanceState no longer saves the
        // finished item.
        infoTask = null;
        infoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // The progress dialog is removed first, which also makes the next lookup build
                    // a fresh one.
                    removeDialog(METADATA_DIALOG_ID);

                    // ShoutcastInfo.empty() is compared by identity, so only that shared instance
                    // counts as having no stream details.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        String lineBreak = System.getProperty("line.separator");

                        // A non-empty song title is shown below the item title after a blank line,
                        // for example "Station", blank line, "Song".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + info.getSongTitle() : item.title;
                        // Five lines: online status, current and unique listeners, peak, maximum
                        // and bitrate, each from its string resource.
                        trackInfoShoutcast =
                                getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak +
                                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
                                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
                                    getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        // Without stream details the dialog shows just the title and hides the
                        // stream section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared because this path never has them, which
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new track always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which fills the views through
                    // updateTrackInfoViews.
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Drops the running lookup's task and item without showing anything, so onSaveInstanceState no
     * longer saves the item.
     */
    void clearTrackInfo()
    {
        infoTask = null;
        infoItem = null;
    }

    /**
     * Makes the next fill of the dialog start at the top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Plays the tapped row; the position is used as a playlist index.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu; every entry uses the row's playlist index as its item id and
     * the action as its group id, which onContextItemSelected relies on.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // No menu entries are added when there is no playlist or the index is out of range.
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        // Track info is offered only when the row has an item; otherwise the header falls back to
        // the generic title.
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices with telephony.
        if (ringtoneMenuEnabled)
            if (hasTelephony())
                menu.add(MENU_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);

        if (notificationMenuEnabled)
            menu.add(MENU_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(MENU_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(MENU_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
    }

    /**
     * Always gives "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    // Context menu group ids
    private static final int MENU_RINGTONE = Menu.FIRST;
    private static final int MENU_NOTIFICATION_SOUND = Menu.FIRST + 1;
    private static final int MENU_ALARM_SOUND = Menu.FIRST + 2;
    private static final int MENU_SHARE = Menu.FIRST + 3;
    /**
     * The first four group ids follow Menu.FIRST (1 to 4); the rest are fixed numbers, and
     * MENU_PLAY + 1 (15) is also handled as play.
     */
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_STOP_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_SET_CACHE_DEFAULT = 18;
    private static final int MENU_REMOVE_DOWNLOAD = 19;

    /**
     * Returning from the system write-settings screen resumes a pending sound request, which still
     * goes through the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            // canWriteSettings is checked again because returning from the screen says nothing
            // about whether access was granted.
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
            }
            else
            {
                // Access was not granted, so the pending request is dropped.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        // Every result, including REQUEST_WRITE_SETTINGS, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id for the bottom control bar.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int viewId = v.getId();
        // Play hands this playlist to the service and asks it to play the local current index, or
        // 0 without a playlist; nothing happens before the service connects.
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // The intent targets the service's runtime class with the action string the
                // service supplies.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev452380.app450696.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev452380.app450696.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            // Pause and stop are plain intents; the service decides what they mean in its current
            // state.
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // While the service plays this playlist it performs the rewind; otherwise only the
            // local cursor moves and the list redraws to show it.
            if (isPlaylistActive())
            {
                Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (viewId == R.id.next)
        {
            // Mirrors the previous button: skip goes to the service while it plays this playlist,
            // otherwise the local cursor advances with reason MANUAL.
            if (isPlaylistActive())
            {
                Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast at each step.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Handles the entries added by onCreateItemContextMenu, whose item id is a playlist index and
     * whose group id selects the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // onCreateItemContextMenu always uses a playlist index as the item id, so -1 marks an item
        // this screen did not add.
        if (id == -1)
            return super.onContextItemSelected(item);

        // Track info is checked before the switch because it returns without the analytics step.
        int groupId = item.getGroupId();
        // Only records the item and shows the progress dialog; onPrepareDialog then starts the
        // lookup through startTrackInfoLookup.
        if (groupId == MENU_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem playlistItem = playlist.getItem(id);
                if (playlistItem != null)
                {
                    infoItem = playlistItem;
                    showDialog(METADATA_DIALOG_ID);
                }
            }
            return true;
        }

        // Set by the play and download-and-play actions so analytics run after the switch.
        boolean tracked = false;
        switch (groupId)
        {
            // From Android M the write-settings screen comes first; afterwards the storage
            // permission is checked as well.
            case MENU_RINGTONE:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_SET_RINGTONE, id);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, id);
                }
                break;
            case MENU_NOTIFICATION_SOUND:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, id);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, id);
                }
                break;
            case MENU_ALARM_SOUND:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, id);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, id);
                }
                break;
            // Shares the row's text, or "listening to" with the app name when the row gives no
            // text.
            case MENU_SHARE:
                if (shareMenuEnabled)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(id);
                        if (playlistItem != null)
                        {
                            String nowPlaying = buildNowPlayingText(playlistItem);
                            // Empty text from buildNowPlayingText falls back to the app name.
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to, AppHelper.getAppName(this, appNameIndex));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;
            // Both 14 and 15 play the selected index.
            case MENU_PLAY:
            case MENU_PLAY + 1:
                playTrack(id);
                tracked = true;
                break;
            // Pause and stop act only when the service holds this playlist and the selected index
            // is playable.
            case MENU_PAUSE:
                if (audioService != null &&
                        playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(id)))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_STOP:
                if (audioService != null &&
                        playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(id)))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Clears the saved playback position of the selected track; if the service is playing
            // this list and the index is playable, it also seeks to 0.
            case MENU_SET_CACHE_DEFAULT:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // With the service on another list only the cache's saved position is reset,
                    // and only when the cache service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(id))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getItemUri(id), 0);
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getItemUri(id), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Downloads the track and passes a PendingIntent that starts AudioService on this
            // track; live streams and non-downloadable items are skipped.
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(id);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from
                        // RequestCodes.next(). PendingIntents that share a request code and an
                        // equal intent resolve to one token, and with flags 0 the first extras
                        // win. A different TRACK_INDEX would then be lost.
                        int requestCode = RequestCodes.next();
                        String title = playlistItem.title;
                        // The play intent carries the track index, player type, playlist id,
                        // manager prefix and, if present, the title.
                        Intent playIntentBase = new Intent("com.mivorio.dev452380.app450696.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntentBase.putExtra("com.mivorio.dev452380.app450696.extra.TRACK_INDEX", id);
                        playIntentBase.putExtra("com.mivorio.dev452380.app450696.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntentBase.putExtra("com.mivorio.dev452380.app450696.extra.PLAYLIST_ID", playlist.id);
                        playIntentBase.putExtra("com.mivorio.dev452380.app450696.extra.PLAYLIST_MANAGER_PREFIX", Audio58835_PlaylistManager.actionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntentBase.putExtra("com.mivorio.dev452380.app450696.extra.TITLE", title);
                        // The load intent gets its own request code from RequestCodes.next(), so
                        // it never merges with the play PendingIntent.
                        Intent playlistLoadIntent = Audio58835_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent playlistLoadIntentPI = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
                        playIntentBase.putExtra("com.mivorio.dev452380.app450696.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntentPI);

                        // Flags 0: an existing matching PendingIntent keeps its extras, which is
                        // why each one gets its own request code.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntentBase, 0);
                        if (autoPlayIntent != null)
                        {
                            // Called directly when the cache service is bound, otherwise sent as a
                            // DOWNLOAD intent on the application context with AUTOPLAY set.
                            if (cacheService != null)
                            {
                                cacheService.download(playlistItem.uri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev452380.app450696.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev452380.app450696.extra.FROM_URI", playlistItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev452380.app450696.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev452380.app450696.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                            tracked = true;
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Same checks as download-and-play, but no play intent and AUTOPLAY false.
            case MENU_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(id);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(playlistItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev452380.app450696.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev452380.app450696.extra.FROM_URI", playlistItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev452380.app450696.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Stopping needs the bound cache service; with no binding nothing happens.
            case MENU_STOP_DOWNLOAD:
                if (playlist != null && cacheService != null)
                {
                    AudioItem playlistItem = playlist.getItem(id);
                    if (playlistItem != null)
                    {
                        cacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;
            // Deletes the cached copy directly when bound, otherwise through a DELETE intent.
            case MENU_REMOVE_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(id);
                    if (playlistItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCache(playlistItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev452380.app450696.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev452380.app450696.extra.FROM_URI", playlistItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Group ids not added by this screen go to the superclass.
            default:
                return super.onContextItemSelected(item);
        }

        // Analytics getters are called only for play-type actions.
        if (tracked)
        {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Sets up views, restores saved state, reads the launch intent and decides how the playlist is
     * obtained.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must precede onStart, which registers the receivers on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio58835_activity_title);

        // The control bar is inflated from a ViewStub, and the stub is hidden if inflation yields
        // nothing.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id set in R.layout.music_controls.
            controlStub.setInflatedId(View.NO_ID);
            if (controlStub.inflate() == null)
                controlStub.setVisibility(View.GONE);
        }

        // Every control button routes clicks to onClick; missing buttons are skipped.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Fixed size lets the RecyclerView skip relayout when adapter contents change.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // The app name index is fetched once per instance.
        if (appNameIndex == -1)
            appNameIndex = AppHelper.getAppNameIndex(this);

        // True when a lookup was running when state was saved; it forces a zero max age on the
        // playlist load below.
        boolean reloadPlaylist = false;
        // Only a recreated screen has a bundle; a fresh launch keeps the field defaults.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML_KEY);
            infoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            reloadPlaylist = infoItem != null;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // A saved status text is shown again at once.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
                setTitle(statusText);

            // Refresh-progress and menu flags come back as they were, so onCreateOptionsMenu
            // rebuilds the same menu.
            progressActive = savedInstanceState.getBoolean(PROGRESS_ACTIVE_KEY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the intent has no track to play. A value of 0 or more is consumed once, on
            // service connect or in refreshList. A recreated screen takes the request still
            // pending from its saved state, and does not read the intent again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1)
                    : savedInstanceState.getInt(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Always false after creation; only a specific autoPlayTrack request is taken from the
        // intent or bundle.
        autoPlayPending = false;

        // While the manager is already loading or expanding no new load starts; its broadcast will
        // deliver the playlist.
        if (Audio58835_PlaylistManager.isLoadingOrExpanding(this))
        {
            // On a fresh launch the flags are computed here; a recreated screen already restored
            // them from the bundle.
            if (savedInstanceState == null)
            {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio58835_track_types, R.array.Audio58835_track_files);
                playlistExpandable = expandable;
                refreshNeeded = expandable;
            }

            // An expansion in progress shows the refresh progress, remembered until the menu
            // exists.
            if (Audio58835_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        else
        {
            // Not busy: expandable playlists load from file, others are built directly from the
            // four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio58835_track_types, R.array.Audio58835_track_files
            );
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // For example, if recreated with the track info dialog showing or a lookup
                // pending, maxAge is 0; otherwise it is TimeUnit.DAYS.toMillis(1) = 86,400,000 ms.
                long maxAge = (showingTrackInfo || reloadPlaylist) ? 0 : TimeUnit.DAYS.toMillis(1);
                loadPlaylist(maxAge);
            }
            else
            {
                // Built synchronously, so refreshList can attach the adapter right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = RESOURCE_KEY;
                Playlist.PlaylistExpander resourceExpander = expander.setResources(this,
                        R.array.Audio58835_track_files,
                        R.array.Audio58835_track_titles,
                        R.array.Audio58835_track_descriptions,
                        R.array.Audio58835_track_types
                );
                // Modes are taken from preferences so the new playlist matches the indicators.
                resourceExpander.type = Playlist.PlaylistType.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ViewGroup adContainer = (ViewGroup) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, (LinearLayout) adContainer);
        // The current rotation is kept in displayRotation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // -1 means no swatch yet, so colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A missing TelephonyManager counts as telephony present; a PHONE_TYPE_NONE device returns
     * false.
     */
    private boolean hasTelephony()
    {
        // "phone" is the value of Context.TELEPHONY_SERVICE.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog runs
     * before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            // A new view is inflated and stored in trackInfoView so updateTrackInfoViews fills the
            // view this dialog shows.
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(Audio58835.this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio58835.this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok
                                , new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // OK and cancel both clear showingTrackInfo, so a later
                                        // recreation does not fill the dialog again.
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

            // Indeterminate progress shown while a lookup runs; showTrackInfo removes it when
            // results arrive.
            case METADATA_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and removes the dialog, so the next lookup gets a new
                // one; with no task it is simply dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(METADATA_DIALOG_ID);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the options menu and decides which optional items remain.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown in the action bar with a share icon, or removed when sharing is
        // disabled.
        if (shareActionEnabled)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; its reference is stored for
        // showRefreshAction and hideRefreshAction.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Replays refresh progress requested before the menu existed.
            if (progressActive)
                showRefreshAction();
        }
        else
        {
            // With no refresh item the reference is cleared so later progress calls are recorded
            // in progressActive instead.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad again into the same container as onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        ViewGroup adContainer = (ViewGroup) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, (LinearLayout) adContainer);
    }

    /**
     * Stops any running lookup and drops the service reference before the superclass tears down.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;

        // Cleared so late callbacks using audioService find nothing to act on.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio58835_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Items this switch does not mark handled also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved first so refreshList can restore it when the expanded
            // playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat items change the mode only when a playlist exists, and pass no toast message.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Shuffle items take effect without a playlist too, and handled stays false so the
            // superclass also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Prefers the service's now-playing text plus its link, then the local current item,
            // then the app name.
            case R.id.share:
                String nowPlaying = "";

                // The no_track placeholder is not shared; the link may still be appended.
                if (audioService != null && audioService.hasTrack())
                {
                    String name = audioService.getNowPlayingText();
                    if (name != null && (name.length() > 0) && !name.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, name);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableLink())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    // The local item is used only when the playlist has a current index.
                    if (playlist.getCurrentIndex() != -1)
                    {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Empty text falls back to "listening to" with the app name, so the share sheet
                // always gets something.
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppHelper.getAppName(this, appNameIndex));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            // Stop is marked handled even when the service is not connected.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Saves the list position every time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        // Cleared each pause; onRetainCustomNonConfigurationInstance sets it during a
        // configuration change.
        configChanging = false;
    }

    /**
     * The track info dialog is filled; every other id goes to startTrackInfoLookup, which acts
     * only on METADATA_DIALOG_ID.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID)
            updateTrackInfoViews();
        else
            startTrackInfoLookup(id);
    }

    /**
     * Fills the track info view from the fields.
     */
    void updateTrackInfoViews()
        {
            // Nothing is done unless the dialog should show and its view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section follows the same pattern: heading, divider and text are shown for a
                // non-empty field, otherwise all three are GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                // Album section, same rule as artist.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                // The stream section shows the lines built by showTrackInfo.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                // The description is last because restoring the scroll position depends on its
                // text.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out; the
                        // offset comes from trackInfoScrollY.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                            scroll.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        }

    /**
     * Starts the background lookup matching the item type: stream metadata, asset details or file
     * details.
     */
    private void startTrackInfoLookup(int id)
    {
        // Only the progress dialog starts a lookup.
        if (id == METADATA_DIALOG_ID)
        {
            AudioItem local = infoItem;
            if (local != null)
            {
                // Live streams fetch metadata only when their uri differs from lastBadHtml;
                // otherwise the dialog opens with empty stream details.
                if (local.type.isLiveStream())
                {
                    // For example, with lastBadHtml null any non-null uri starts a MetadataTask.
                    if (isNewBadHtml(local.uri))
                    {
                        infoItem = local;
                        Audio58835_TrackLookupListener listener = new Audio58835_TrackLookupListener(this, local);
                        MetadataTask task = new MetadataTask(listener);
                        infoTask = task;
                        task.execute(new String[]{local.uri});
                    }
                    else
                    {
                        // showTrackInfo with ShoutcastInfo.empty() shows the title and description
                        // only.
                        showTrackInfo(local, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    // Files and assets both report to an Audio58835_TrackDetailsCallback for this
                    // item.
                    infoItem = local;
                    TrackDetailsListener listener = new Audio58835_TrackDetailsCallback(this, local);
                    // Assets are opened as file descriptors from the APK's assets.
                    if (local.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;

                        try
                        {
                            String file = local.uri;
                            // A non-empty playlist folder prefixes the asset name, for example
                            // folder "audio" and uri "a.mp3" give "audio/a.mp3".
                            String path = playlist.folder;
                            if (path != null && !"".equals(path))
                                file = path + "/" + file;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                        }
                        catch (IOException e)
                        {
                            // If openFd fails, lookup state is cleared and
                            // Audio58835_TrackInfoRunnable is posted to handle the failure on the
                            // UI thread.
                            e.printStackTrace();
                            infoTask = null;
                            infoItem = null;
                            if (handler != null)
                                handler.post(new Audio58835_TrackInfoRunnable(this, local));
                        }
                    }
                    else
                    {
                        // Other items are read by FileInfoTask using the uri.
                        FileInfoTask fileInfoTask = new FileInfoTask(listener);
                        infoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{local.uri});
                    }
                }
            }
            else if (handler != null)
            {
                // A null item still leaves the progress dialog to clean up, so Audio58835_TrackInfoErrorToast
                // is posted.
                handler.post(new Audio58835_TrackInfoErrorToast(this));
            }
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewBadHtml(String uri)
    {
        if (uri != null)
        {
            boolean result = !uri.equals(lastBadHtml);
            return result;
        }
        else
        {
            return false;
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                // SEQUENTIAL checks "off"; any other mode checks "on".
                int modeId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(modeId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        Playlist.RepeatMode repeatMode;

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                // Unknown repeat modes fall through to OFF with the default label.
                switch (repeatMode)
                {
                    case OFF:
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(repeatModeId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * requestCode is the REQUEST_SET_* type passed by setRingtoneWithPermission, and the track
     * index comes from pendingTrackIndex. The pair is cleared whether or not the permission was
     * granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Dispatches on the request code, which setRingtoneWithPermission set to the REQUEST_SET_*
        // type.
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                // An empty grantResults array counts as refused.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            // Request codes not sent by this screen go to the superclass, and the pending pair is
            // still cleared below.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists react when the screen returns from being stopped.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // The ad refreshes and the manager's last status decides the next step.
        if (playlistExpandable)
        {
            AdManager.refresh();

            // EXPANDED re-expands from resources; SAVED reloads with a one-day max age; other
            // statuses do nothing.
            PlaylistStatus status = Audio58835_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back for recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only while a lookup runs; its absence restores null, and onCreate then skips the
        // zero max age.
        if (infoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_KEY, infoItem);

        outState.putString(LAST_BAD_7HTML_KEY, lastBadHtml);
        // The still-pending auto-play index is saved, -1 when none remains.
        outState.putInt(EXTRA_AUTO_PLAY_TRACK, autoPlayTrack);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing; otherwise the restore
        // reads the default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        // The dialog strings are always saved so a restored dialog shows the same text.
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        // Menu and refresh flags saved for onCreateOptionsMenu after recreation.
        outState.putBoolean(PROGRESS_ACTIVE_KEY, progressActive);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds both services, registers the three receivers and refreshes the progress UI.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read again each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first is in flight.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // BIND_AUTO_CREATE creates AudioService if it is not running.
            Intent intent = new Intent("com.mivorio.dev452380.app450696.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev452380.app450696.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Service.BIND_AUTO_CREATE);
        }
        // The cache service is bound again when not yet connected.
        if (!cacheBound)
            bindService(new Intent("com.mivorio.dev452380.app450696.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Service.BIND_AUTO_CREATE);

        // Filters list the broadcast actions each receiver handles; CATEGORY_DEFAULT is added to
        // each.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app450696.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev452380.app450696.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev452380.app450696.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev452380.app450696.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev452380.app450696.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        // Registers the receiver for SetRingtoneService's set and error broadcasts.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app450696.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev452380.app450696.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        // Registers for the manager's loaded, not-loaded, saved, expanded and error broadcasts.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app450696.Audio58835.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev452380.app450696.Audio58835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev452380.app450696.Audio58835.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev452380.app450696.Audio58835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev452380.app450696.Audio58835.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Before the service connects this shows the empty no-track state; onServiceConnected
        // refreshes it again.
        updateProgressUi();
    }

    /**
     * Saves the playlist when needed, cancels background work, unbinds services and unregisters
     * receivers, reversing onStart.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved only when the manager is not already saving or
        // expanding.
        if (playlistExpandable)
            if (!Audio58835_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();

        // Any cache sync task is cancelled and dropped.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still in flight is undone too, and both flags are cleared, so the next onStart
        // binds again.
        if (bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache binding is released only after its connection has arrived.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and cleared, so onStart registers a new one.
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped so the next start looks the views up again.
        titleView = null;
        seekBar = null;

        // Any refresh progress is collapsed while the screen is stopped.
        hideRefreshAction();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Called with toolbar colors; -1 means no swatch.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int secondaryColor)
    {
        // Only a real swatch colors the bottom control bar.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout bottomToolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomToolbar != null)
                bottomToolbar.setBackgroundColor(toolbarColor);

        }
        // The second color is passed as the swatch, so a non-negative value becomes primaryColor;
        // -1 falls back to the toolbar theme.
        applyThemeColors(secondaryColor);
    }

    /**
     * Empty override, so the superclass's leave-hint handling does not run here.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass reconciling the cache service's state for each playlist item with the files
     * and the player; the result reports whether the list needs a redraw. The activity field must
     * be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio58835 activity;

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Returns Boolean.TRUE when any cache entry was changed.
         */
        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean needNotify;
            AudioItem item;
            CacheItem cacheItem;
            String uri;
            int count;
            int i;
            AudioItem currentItem;
            boolean isCurrent;
            boolean isPlayingList;
            Playlist currentPlaylist;

            needNotify = false;
            // Nothing happens without both a playlist and a bound cache service.
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // Caching and auto-download preferences are read once per pass.
                boolean autoCache = CachePreferences.isCachingEnabled();
                boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();
                // With the service connected, each item's playing state is also synced.
                if (activity.audioService != null)
                {
                    // The current item counts only when the service plays this playlist; otherwise
                    // AudioItem.empty() is used for comparison.
                    isPlayingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    currentItem = isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    currentPlaylist = activity.playlist;
                    // The loop checks isCancelled on every item so onStop can end it early.
                    for (count = currentPlaylist.size(), i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        item = currentPlaylist.getItem(i);
                        if (item == null)
                            continue;
                        uri = item.uri;
                        isCurrent = item.isSameTrack(currentItem);
                        // Only items that already have a cache entry are reconciled.
                        if (activity.cacheService.isCached(uri))
                        {
                            cacheItem = activity.cacheService.getCacheItem(uri);
                            // A pinned entry stays pinned only while caching is enabled and its
                            // cached file exists; otherwise it is unpinned.
                            if (cacheItem.pinned)
                            {
                                boolean pinned =
                                        autoCache &&
                                                activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                if (!pinned)
                                {
                                    activity.cacheService.setCached(uri, pinned);
                                    needNotify = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded entry is pinned when the same conditions hold,
                                // otherwise reset to NONE; either way a redraw is needed.
                                boolean pinned =
                                        autoCache &&
                                                activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

                                if (pinned)
                                {
                                    activity.cacheService.setCached(uri, pinned);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needNotify = true;
                            }

                            // The state read before the changes above decides the next step.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries start downloading when auto-download is on, unless
                            // the item is a live stream or not downloadable.
                            if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else if
                            (
                                    (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                            (!isPlayingList || !isCurrent)
                            )
                            {
                                // An entry marked playing or streaming for a track that is not
                                // current is set to STOPPED.
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                needNotify = true;
                            }
                        }

                        // The current track's entry copies the service's state: STREAMING or
                        // PLAYING while playing, PAUSED when paused; otherwise it is left
                        // unchanged.
                        if (isPlayingList && isCurrent)
                        {
                            CacheItem.CacheState state = null;
                            if (activity.audioService.isPlaying())
                                state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            else if (activity.audioService.isPaused())
                                state = CacheItem.CacheState.PAUSED;
                            if (state != null)
                            {
                                activity.cacheService.setStatus(uri, state);
                                needNotify = true;
                            }
                        }
                    }

                }
                else
                {
                    // Without the service only the pin and download checks run.
                    currentPlaylist = activity.playlist;
                    for (count = currentPlaylist.size(), i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        item = currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            uri = item.uri;
                            if (activity.cacheService.isCached(uri))
                            {
                                cacheItem = activity.cacheService.getCacheItem(uri);
                                // A pinned entry that still qualifies is skipped, so it does not
                                // set needNotify.
                                if (cacheItem.pinned)
                                {
                                    boolean pinned =
                                            autoCache &&
                                                    activity.cacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!pinned)
                                    {
                                        activity.cacheService.setCached(uri, pinned);
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean pinned =
                                            autoCache &&
                                                    activity.cacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

                                    if (pinned)
                                    {
                                        activity.cacheService.setCached(uri, pinned);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    // Entries neither pinned nor downloaded are left alone and do
                                    // not set needNotify.
                                    continue;
                                }

                                needNotify = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return Boolean.valueOf(needNotify);
        }

        /**
         * Redraws only when the pass finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            if (!isCancelled() && (Boolean) result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Cancelled in onStop when set.
     */
    private CacheSyncTask cacheTask;
    /**
     * Rotation read in onCreate; -1 until then.
     */
    int displayRotation = -1;
    /**
     * Launch-time request to play this index, -1 when none; restored from the bundle on recreation
     * and consumed in onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies AudioService broadcasts to the player controls and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service plays this playlist.
            if (!isPlaylistActive())
                return;

            // The state extra holds the name of a PlaybackState constant.
            if ("com.mivorio.dev452380.app450696.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app450696.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    default:
                        break;
                    // Paused shows the play button and starts the time label blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null)
                            progressBlinker.start();
                        break;
                    // Playing refreshes progress, which restarts polling, shows the pause button
                    // and stops blinking.
                    case Playing:
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        showTimeLabel();
                        break;
                    // Stopped resets the bar and label to 0:00 and shows the play button.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showTimeLabel();
                        // A real title is cleared on stop; the no_track placeholder is left.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitle("");
                        break;
                    // Preparing shows the new title and pause button and resets the position.
                    case Preparing:
                        if (audioService != null)
                            setTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        showTimeLabel();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                }


                // Rows are redrawn so each reflects the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev452380.app450696.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 when absent.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev452380.app450696.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev452380.app450696.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no_track placeholder.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.NOW_PLAYING_TEXT");
                // While stopped, a new text does not overwrite the title, which is blanked unless
                // it shows the placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlaying = "";
                }
                setTitle(nowPlaying);
            }
            else if ("com.mivorio.dev452380.app450696.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.mivorio.dev452380.app450696.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title; a broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev452380.app450696.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.mivorio.dev452380.app450696.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * From Android M (API 23) writing system settings needs the user's grant through
     * Settings.System.canWrite; older versions always return true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Stores the pending request, then explains why the system write-settings screen is needed.
     */
    private void requestWriteSettingsPermission(final int type, final int index)
    {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens that screen for this package; onActivityResult resumes
                                // the request with REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev452380.app450696"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            // Cancel, any other button and dismissal drop the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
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
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by BUTTON_POSITIVE or
     * BUTTON_NEGATIVE; back or an outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Replaces the local playlist with the one the manager built and keeps the service in step.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean isActive;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist existingPlaylist;

            String action = intent.getAction();

            if ("com.mivorio.dev452380.app450696.Audio58835.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when the service has no list or
                // holds the same playlist as the old local one.
                isActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // The manager's current playlist is adopted; when it is null nothing changes.
                existingPlaylist = Audio58835_PlaylistManager.getCurrentPlaylist();
                if (existingPlaylist != null)
                {
                    playlist = existingPlaylist;
                    // The preferred modes are applied to the new list so it matches the
                    // indicators.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Handed to the service before redraw, carrying over the service's current
                    // position where possible.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again through the manager.
                    savePlaylist();

                    if (isActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Blinking restarts when the service is paused on this playlist, as in
                    // onServiceConnected.
                    updateProgressUi();
                    if (audioService != null && isPlaylistActive())
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            if (progressBlinker != null)
                                progressBlinker.start();
                }
            }
            else if ("com.mivorio.dev452380.app450696.Audio58835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals((action)))
            {
                // A failed load falls back to expanding from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev452380.app450696.Audio58835.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals((action)))
            {
                // Same steps as PLAYLIST_LOADED except the save, since the expand intent already
                // requested SAVE_AFTER_EXPANDING.
                isActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                existingPlaylist = Audio58835_PlaylistManager.getCurrentPlaylist();
                if (existingPlaylist != null)
                {
                    playlist = existingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress ends whether or not a playlist was delivered.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev452380.app450696.Audio58835.PlaylistManager.broadcast.PLAYLIST_SAVED".equals((action)))
            {

            }
            else if ("com.mivorio.dev452380.app450696.Audio58835.PlaylistManager.broadcast.ERROR".equals((action)))
            {
                // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING ends the
                // refresh progress.
                String status = intent.getStringExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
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

    // Hands the newly loaded playlist to the service, keeping the current track position where possible.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a connected service or a playlist to hand over.
        if (audioService != null && newPlaylist != null)
        {
            // A service without a list just receives the new one.
            Playlist originalPlaylist = audioService.getPlaylist();
            if (originalPlaylist != null)
            {
                Playlist.prepare();
                // Compared against the playlist field, which callers have already set to
                // newPlaylist; when the service's list differs, its position is carried over.
                if (!originalPlaylist.isEqualTo(playlist))
                {
                    // A service on a different playlist is left with its own list.
                    if (!originalPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service list's current index is reused only while it still points at the
                    // service's current item; otherwise the new list is searched by item and then
                    // by uri.
                    int currentIndex = originalPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(originalPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // Only a valid index is applied; for example -1 from both searches leaves the
                    // new list's current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // The service's playback state is copied so the rows show the right state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The new list always goes to the service once one is connected.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The label is looked up lazily, since onStop clears some views and the controls come from a
     * ViewStub.
     */
    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(currentTime);

    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(totalTime);

    }

    /**
     * Starts an asynchronous rebuild of the playlist from the four resource arrays through
     * Audio58835_PlaylistManager.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, this.getApplicationContext(), Audio58835_PlaylistManager.class);
        // Built without resources: only the key, type, modes and owner are set, before the manager
        // fills in the tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = RESOURCE_KEY;
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Set on the manager before the intent starts.
        Audio58835_PlaylistManager.setCurrentPlaylist(expander.build());

        // The resource ids tell the manager which arrays to read; the file name is where it saves
        // afterwards.
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILES_RES_ID", R.array.Audio58835_track_files);
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio58835_track_titles);
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio58835_track_descriptions);
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio58835_track_types);
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress shows until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        showRefreshAction();
    }

    /**
     * Points the list at the current playlist and consumes any pending auto-play request.
     */
    private void refreshList()
    {
        boolean isActive;

        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView != null)
        {
            // The adapter is created on the first call and reused afterwards with only its
            // playlist swapped.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, Audio58835.this, playlist, R.layout.audio_list_row_audio58835));
            }
            else
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    PlaylistAdapter savedAdapter = (PlaylistAdapter) adapter;
                    savedAdapter.setPlaylist(playlist);
                }
            }
            // Scrolls back to the row saved by saveListPosition.
            restoreListPosition();
        }

        // Auto-play needs the service, so requests stay pending until onServiceConnected when it
        // is missing.
        if (recyclerView == null || playlist == null || audioService == null)
            return;

        final Playlist playlistRef = playlist;
        if (autoPlayTrack >= 0)
        {
            isActive = playlistRef.isSamePlaylist(audioService.getPlaylist());
            // The requested track plays only when the service is stopped, or is paused on another
            // list. In every case the request is consumed.
            if (audioService.isStopped() || (audioService.isPaused() && !isActive))
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
            // Track 0 plays under the same condition as a specific track request.
            isActive = playlistRef.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isActive))
                playTrack(0);
            autoPlayPending = false;
        }
    }

    /**
     * A named file in private mode, separate from the activity-private file used for the list
     * position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev452380.app450696.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins; the playlist, the service and OFF are fallbacks used only when
     * getPrefs returns null, since loadRepeatPref otherwise defaults to OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: preference, then playlist, service and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Gives OFF when nothing is stored; a stored name that is not a RepeatMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatPref()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String name = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            Playlist.RepeatMode loadedMode = Playlist.RepeatMode.valueOf(name);
            mode = loadedMode;

        }
        return mode;
    }

    /**
     * Gives SEQUENTIAL when nothing is stored, read from PLAYLIST_MODE_KEY.
     */
    private Playlist.ShuffleMode loadShufflePref()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String name = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            Playlist.ShuffleMode loadedMode = Playlist.ShuffleMode.valueOf(name);
            mode = loadedMode;

        }
        return mode;
    }

    /**
     * Applies the mode to the service and local playlist, redraws the indicator and persists the
     * mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                // commit writes synchronously, so the next getRepeatMode reads the new value.
                editor.commit();
            }
        }

        // Menu selections pass null and show no toast; the repeat button passes a message.
        if (toastMessage != null && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * The local list is reshuffled whenever shuffle is turned on. The service's list is reshuffled
     * only when hasSameOrder reports it differs from the local list, which was already
     * shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * A missing saved position restores row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Records the first fully visible row, the playback state and the current index.
     */
    private void saveListPosition()
    {
        int index;

        if (layoutManager != null)
        {
            // NO_POSITION, such as an empty list, is saved as 0.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX_KEY, index);
                    if (playlist != null)
                    {
                        editor.putString(LAST_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shuffle on tints the button with primaryColor; any other mode resets the icon and uses
     * secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            boolean enabled = shuffleMode == Playlist.ShuffleMode.SHUFFLE;
            if (enabled)
            {
                shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
            else if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
            else
            {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS use primaryColor, OFF
     * and anything else secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null)
        {
            switch (mode)
            {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Moves the local cursor and asks the service to play index id.
     */
    private void playTrack(int id)
    {
        if (playlist != null)
            playlist.setCurrentIndex(id);

        // The item comes from the adapter, so a row without an item moves only the cursor.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(id) : null;
        // Nothing is sent before the service connects.
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The index is sent in the intent and the playlist through setPlaylist.
            intent.putExtra("com.mivorio.dev452380.app450696.extra.TRACK_INDEX", id);
            startService(intent);

            // Cleared so the next setTitle looks up the title view again.
            titleView = null;

            // When not bound, the same play intent is used to bind, and progress updates come from
            // onServiceConnected.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Service.BIND_AUTO_CREATE);
                return;
            }
            else
            {
                updateProgressUi();
            }
        }
    }

    /**
     * Checks storage, playlist, index, item type and telephony in that order, then hands the item
     * to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int type)
    {
        AudioItem item;
        Intent intent;
        Playlist playlist;

        // Without mounted external storage nothing is attempted; the toast names the sound type.
        if (!isExternalStorageMounted())
        {
            int resourceId = R.string.unable_to_set_no_external_storage;
            String message = getString(resourceId, ringtoneTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        playlist = this.playlist;
        if (playlist != null)
        {
            // An out-of-range index gives null and the could-not-get-selected-item toast.
            item = playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
            if (item != null)
            {
                // Live streams cannot become sounds.
                if (item.type.isLiveStream())
                {
                    int resourceId = R.string.unable_to_set_live_stream;
                    String message = getString(resourceId, ringtoneTypeLabel(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // A ringtone needs telephony; notification and alarm sounds do not.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The service gets the item, the playlist folder and the RingtoneManager type; its
                // broadcasts reach SetRingtoneReceiver.
                intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev452380.app450696.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev452380.app450696.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.mivorio.dev452380.app450696.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String ringtoneTypeLabel(int type)
    {
        int resourceId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            // Any type other than the three RingtoneManager sound types throws
            // IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resourceId);
    }

    /**
     * Mounted means MEDIA_MOUNTED exactly; a read-only mount counts as not mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * Stops blinking and forces the label visible; nothing happens until the label has been looked
     * up.
     */
    private void showTimeLabel()
    {
        if (progressBlinker != null && currentTimeView != null)
        {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean enabled)
    {
        // Pause shows only when enabled and the service plays this playlist.
        boolean active = enabled && isPlaylistActive();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (active)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (active)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * Asks the manager to write the current playlist to PLAYLIST_FILENAME.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev452380.app450696.Audio58835.PlaylistManager.action.SAVE", null, this, Audio58835_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Set on the manager before the SAVE intent starts.
        Audio58835_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stores the text in statusText first, so it is kept even when no title view exists.
     */
    private void setTitle(String title)
    {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);

    }

    /**
     * Synchronises seek bar, times, title and buttons with the service, or shows the empty state.
     */
    private void updateProgressUi()
    {
        // Looked up anew each call, since onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // The live path needs the service to be playing this playlist.
        if (audioService != null && isPlaylistActive())
        {
            seekBar.setEnabled(true);

            // With no track the bar is enabled and set to 0.
            if (!audioService.hasTrack())
            {
                seekBar.setProgress(0);
            }
            else
            {
                // The bar's maximum is the track duration, in the same units as getCurrentPosition. -1
                // from either is shown as "0:00".
                seekBar.setMax(audioService.getDuration());
                // The title is set only when none is shown yet or it shows the placeholder.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTitle(audioService.getNowPlayingText());

                // -1 from the service shows 0:00 and progress 0.
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

                // Restarts the once-a-second polling while playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);

            }

            // A new listener is installed on every call, replacing the last one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // User drags seek the service only while it still plays this playlist; the
                    // label follows the thumb either way.
                    if (fromUser && audioService != null)
                    {
                        if (isPlaylistActive())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // The buttons follow the service's playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // The inactive state disables the bar, zeros the times, shows the placeholder title
            // and stops blinking.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTitle(getString(R.string.no_track));
            showTimeLabel();

            // Rows are redrawn so none shows a playing state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        // With no item yet the request is remembered for onCreateOptionsMenu; with the item it is
        // cleared.
        progressActive = refreshMenuItem == null;
    }

    /**
     * Collapses the progress and forgets any remembered request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressActive = false;
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String toastMessage)
    {
        if (toastMessage != null && (toastMessage.length() > 0))
        {
            // The toast is created on first use and reused afterwards.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(toastMessage);
                toast.show();
            }
        }

    }

    /**
     * True only when the service is connected, a playlist exists and the service holds the same
     * playlist.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Sets primaryColor from a swatch or the toolbar theme, derives secondaryColor and tints the
     * controls.
     */
    private void applyThemeColors(int swatchColor)
    {
        // -1 asks for the toolbar theme's text color; if the theme attribute is missing,
        // primaryColor keeps its previous value.
        if (swatchColor == -1)
        {
            int toolbarThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0)
            {
                int themeStyle = ThemeUtils.getThemeStyle(this, toolbarThemeAttr);
                swatchColor = ThemeUtils.getTextColor(themeStyle);

                this.primaryColor = swatchColor;
            }
        }
        else
        {
            this.primaryColor = swatchColor;
        }

        // Defaults to primaryColor when the theme attribute does not resolve.
        this.secondaryColor = primaryColor;

        // The theme is looked up again to blend the secondary color.
        int toolbarThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0)
        {
            int themeStyle = ThemeUtils.getThemeStyle(this, toolbarThemeAttr);
            secondaryColor = ThemeUtils.blendColor(themeStyle, this.primaryColor);
        }

        ImageView imageButton;

        // Play, pause, prev, next, the title and both time labels use primaryColor.
        imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null)
            imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null)
            imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.primaryColor);

        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        // The indicators use secondaryColor; updateShuffleIndicator and updateRepeatIndicator
        // recolor them when modes change.
        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
    }
}
