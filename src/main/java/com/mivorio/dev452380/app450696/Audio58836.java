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
import android.graphics.Bitmap;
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons, the row-tap listener and the row context-menu
 * builder, and passes itself in all three roles to the PlaylistAdapter that refreshList creates.
 */
public class Audio58836 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * When true, track 0 is started once a playlist and a bound service are both present. onCreate
     * sets it false, and refreshList and onServiceConnected reset it after acting on it.
     */
    private boolean refreshPending;
    /**
     * Holds the MENU_GROUP_SET_* value of a sound assignment that is waiting on a permission or on
     * the write-settings screen, or -1 when none is waiting. It is also the request code handed to
     * requestPermissions.
     */
    private int pendingSoundType = -1;
    /**
     * Playlist row that the waiting sound assignment applies to, or -1. It is kept next to
     * pendingSoundType so the choice survives the round trip through the system permission UI.
     */
    private int pendingTrackIndex = -1;
    /**
     * Request codes 1 to 3 are the MENU_GROUP_SET_* values that requestSoundSetting passes as
     * request codes, so the code alone selects the sound type. For example, a granted request with
     * code 3 for row 4 calls setSystemSound(4, TYPE_ALARM). A denial, or an empty result array,
     * applies nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case MENU_GROUP_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case MENU_GROUP_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending state is cleared after every result, including denials and codes passed on to
        // super, so a later request starts from -1 again.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Found lazily by setCurrentTime and toggled by the blink runnable; stopTimeBlink restores
     * visibility only once this view has been found.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Receives the result broadcasts of SetRingtoneService. onStart registers it for the
     * RINGTONE_SET and ERROR actions with the default category, and onStop unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev452380.app450696.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev452380.app450696.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies results from Audio58836_PlaylistManager. A loaded or expanded playlist is handed
     * over through getCurrentPlaylist, not through the intent, so only the action names travel in the
     * broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Reads the relation to the service before playlist is replaced. serviceFollows is
            // true when the service has no playlist or holds the same one as the old field;
            // checked after the assignment, it would compare against the new object instead.
            if ("com.mivorio.dev452380.app450696.Audio58836.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceFollows = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The user's current repeat and shuffle choices are captured first and copied onto
                // the loaded playlist, so modes stored in the playlist file never override them.
                final Playlist.RepeatMode savedRepeat = getRepeatMode();
                final Playlist.ShuffleMode savedShuffle = getShuffleMode();
                Playlist newPlaylist = Audio58836_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    // matchPlaylist carries the service's current track index onto the new object
                    // and installs the object in the service unless the service holds a different
                    // playlist. When serviceFollows is true, the object is then installed again
                    // and startIndex reset.
                    matchPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded playlist back through the manager with the user's modes
                    // applied to it.
                    savePlaylist();
                    if (serviceFollows) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Refreshes the seek bar, times, title and buttons for the new object; the
                    // time blinking resumes when the service is paused on this playlist.
                    updatePlayerUi();
                    if ((audioService != null) && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.mivorio.dev452380.app450696.Audio58836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the playlist from the resource arrays,
                // and the PLAYLIST_EXPANDED broadcast then delivers it.
                expandPlaylist();
            }
            else if ("com.mivorio.dev452380.app450696.Audio58836.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, with two differences. No save is started here
                // because expandPlaylist already asks the manager to save after expanding. The
                // refresh spinner stops even when no playlist arrived.
                boolean serviceFollows = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode savedRepeat = getRepeatMode();
                final Playlist.ShuffleMode savedShuffle = getShuffleMode();
                Playlist newPlaylist = Audio58836_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    matchPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceFollows) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev452380.app450696.Audio58836.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev452380.app450696.Audio58836.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name, and valueOf throws
                // IllegalArgumentException for any other string. Only ERROR_EXPANDING stops the
                // refresh spinner; other failure statuses leave the UI as it is.
                final String status = intent.getStringExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
            final String action = intent.getAction();
            // Broadcasts are dropped unless the service is known and holds this playlist, so
            // progress from another list never shows in this player bar.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev452380.app450696.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app450696.extra.PLAYER_TYPE", 0);
                // Each state sets the buttons and the blinking. Preparing shows pause and resets
                // the time to 0:00; Stopped shows play and clears the title; Playing runs a full
                // updatePlayerUi; Paused shows play and starts the blinking time.
                switch (AudioService.PlaybackState.valueOf(state)) {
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
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Blanks the title on stop unless it already reads the no-track text, so
                        // that text stays visible.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their per-track play state follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev452380.app450696.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the scale of the seek bar maximum, which updatePlayerUi
                    // sets from getDuration, and it is also formatted for the current-time label.
                    int position = intent.getIntExtra("com.mivorio.dev452380.app450696.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev452380.app450696.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Null or empty text becomes the no-track text. Non-empty text is replaced by an
                // empty string while the service is stopped and the title is not already the
                // no-track text, matching the Stopped branch. For example, with the service
                // stopped and the title "Song", the title becomes "".
                String newText = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.NOW_PLAYING_TEXT");
                if ((newText == null) || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                }
                setTrackTitle(newText);
            }
            else if ("com.mivorio.dev452380.app450696.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev452380.app450696.broadcast.ERROR".equals(action)) {
                // The service's error text takes the title's place; a broadcast without a message
                // leaves the title unchanged.
                final String error = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // Blinks the current time while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick applies timeVisible and then flips it. Because it starts false, the first
            // tick hides the time, the next shows it, and so on, until stopTimeBlink forces it
            // visible.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * CacheRefreshTask checks the cache state of each playlist track against
     * the cached files and the state of the player.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio58836 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change made during the scan takes
                // effect on the next run.
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used as the
                    // current item so isSameTrack has something to compare against. The
                    // samePlaylist guards below keep every row from being treated as playing in
                    // that case.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems; ++i) {
                        // Cancellation from onStop is checked once per row, so the loop stops at
                        // the next track instead of finishing the list.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean sameTrack = item.isSameTrack(currentItem);
                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A pinned entry loses its cached mark as soon as caching is off or
                            // its file is gone; a pinned entry with a valid file is left alone.
                            if (cacheItem.pinned) {
                                if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setCached(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setCached(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED entries are sent for download only when auto-download is on
                            // and the track is downloadable and not a live stream. A PLAYING or
                            // STREAMING mark on any row other than the service's current track in
                            // this playlist is reset to STOPPED.
                            if (queueEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                if (!samePlaylist || !sameTrack) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's state follows the service. Playing and streaming
                        // gives STREAMING, playing otherwise gives PLAYING, and paused gives
                        // PAUSED. In any other service state the row is skipped without a change.
                        if (samePlaylist && sameTrack) {
                            CacheItem.CacheState newClientState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newClientState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    newClientState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                newClientState = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }
                            activity.audioCacheService.setStatus(uri, newClientState);
                            changed = true;
                        }
                    }
                }
                else {
                    // No audio service, so there is no current track.
                    int numItems = activity.playlist.size();
                    // Without a service the same disk checks run but no play states are touched. A
                    // pinned entry with a valid file, or an unpinned entry in any state other than
                    // DOWNLOADED, skips the row without counting a change.
                    for (int i = 0; i < numItems; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setCached(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setCached(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            // The Boolean result feeds onPostExecute, which redraws the list only when the result
            // is true.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The adapter is redrawn only for a run that was not cancelled, that changed
            // something, and while the list view exists.
            final Boolean successful = (Boolean)result;
            if (!isCancelled() && successful && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static String getEventName() {
        // Yields "audio_event" from the activity type name.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Attaches a PlaylistAdapter on first use and afterwards swaps the playlist into the existing
     * adapter, then restores the saved scroll position. With both a playlist and a service it acts
     * on a pending autoplay: autoPlayTrack takes priority over refreshPending, and a track starts
     * only while the service is stopped or paused on another playlist. For example, autoPlayTrack
     * 3 with the service stopped plays row 3; with the service playing it is dropped. In both
     * cases autoPlayTrack returns to -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio58836));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Starts the track only while the service is stopped, or paused on another
                // playlist, so active playback is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (refreshPending) {
                boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistSame)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing was pending, so refreshPending needs no reset.
                return;
            }
            // Reached after either pending case, whether or not a track started.
            refreshPending = false;
        }
    }

    /**
     * Root of the track info dialog's layout, set when onCreateDialog builds that dialog;
     * refreshTrackInfoViews and onSaveInstanceState look up its children.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from the live
     * view, and it is reapplied when the description is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog. A null or empty value hides its section, and all of them are
     * saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is meant to be visible; its OK button and cancel set it false.
     * onCreate reads it back from saved state, and it changes how the playlist is loaded there.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info lookup is running or about to start. onPrepareDialog reads it when the
     * progress dialog appears, and it is saved in the instance state so a lookup can be restarted
     * after recreation.
     */
    AudioItem pendingInfoItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewBadHtml against a stream's uri and saved under the LastBad7Html key. Being
     * volatile, reads see the latest write from any thread.
     */
    volatile String lastBadHtml;

    // Hooks for TrackDetailsCallback and TrackInfoFallback: end the lookup, reset the scroll.
    void clearTrackInfoProgress() {
        // With the task reference dropped, neither onDestroy nor the progress dialog's cancel
        // listener will cancel that task any more.
        infoTask = null;
        pendingInfoItem = null;
    }

    void resetTrackInfoState() {
        trackInfoScrollY = 0;
    }

    // Fills the track info view from the fields; onPrepareDialog calls it when DIALOG_TRACK_INFO is shown.
    void refreshTrackInfoViews() {
        // Does nothing until the dialog view exists and the dialog is flagged as showing, so the
        // stored strings are pushed only into a live view.
        if (!showingTrackInfo || (trackInfoView == null)) {
            return;
        }
        // An empty title shows the no-title text instead of a blank line.
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                textView.setText(trackInfoTitle);
            }
            else {
                textView.setText(getString(R.string.track_has_no_title));
            }
        }

        // Each optional section has a heading, a divider line and a text view. All three are shown
        // together for a non-empty value and set GONE otherwise, so no empty heading stays behind.
        // Artist, album, year, shoutcast and description all follow this rule.
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
                albumText.setText(trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
                albumText.setVisibility(View.GONE);
            }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
                yearText.setText(trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
                yearText.setVisibility(View.GONE);
            }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
                shoutcastText.setText(trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
            }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);

                // The scroll is posted so it runs after the new description has been laid out,
                // when the scroll view has content to move through. Only the description branch
                // reapplies trackInfoScrollY.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set in onCreate from Playlist.isExpandable or restored from saved state. When true, the
     * playlist goes through Audio58836_PlaylistManager, onStop saves it, and onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * True only for a non-null value that differs from lastBadHtml; null gives false.
     * onPrepareDialog uses it to choose between fetching stream metadata and opening the info
     * dialog with empty stream data.
     */
    private boolean isNewBadHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Builds share text from an item's tags. A title with any of artist, album or year gets them
     * in parentheses, in that order and comma separated: title "Song", artist "Ann" and year
     * "1999" give "Song (Ann, 1999)". A shareable link's uri is appended after a space. Without a
     * title, the uri alone is used, and an item with neither gives an empty string.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String trackLabel = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    trackLabel = title + " (";
                    if (hasArtist) {
                        trackLabel = trackLabel + artist;
                        if (hasAlbum) {
                            trackLabel = trackLabel + ", " + album;
                        }
                        if (hasYear) {
                            trackLabel = trackLabel + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackLabel = trackLabel + album;
                        if (hasYear) {
                            trackLabel = trackLabel + ", " + year;
                        }
                    }
                    else {
                        if (hasYear) {
                            trackLabel += year;
                        }
                    }
                    trackLabel = trackLabel + ")";
                }
                else {
                    trackLabel = title;
                }
                // The link is appended only on the titled path, because the untitled path already
                // uses the uri as the whole label.
                if (audioItem.hasShareableLink()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += audioItem.uri;
                }
            }
            else {
                final String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackLabel = audioItem.uri;
                }
            }
        }
        // An empty label stays empty, so callers fall back to the app name.
        return trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : trackLabel;
    }

    /**
     * Clears the lookup state at once, then does all dialog work in a runnable posted to handler.
     * The work therefore runs on the main thread, whichever thread delivered the result.
     */
    void showTrackInfoDialog(final AudioItem pendingItem, final ShoutcastInfo info) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            String shoutcast;
                            // Without stream data the title is the item's own. With stream data, a
                            // non-empty song title is added after a blank line: "Radio" and "Tune"
                            // give "Radio", two line separators, then "Tune".
                            if ((info == null) || (info == ShoutcastInfo.empty())) {
                                trackInfoTitle = pendingItem.title;
                                shoutcast = "";
                            }
                            else {
                                final String lineSeparator = System.getProperty("line.separator");
                                if (info.getSongTitle().length() > 0) {
                                    trackInfoTitle = pendingItem.title + lineSeparator + lineSeparator + info.getSongTitle();
                                }
                                else {
                                    trackInfoTitle = pendingItem.title;
                                }
                                // The stream section has five lines: online or offline status,
                                // current and unique listeners, peak listeners, maximum listeners
                                // and bitrate, joined with the platform line separator.
                                shoutcast = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                                shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
                                shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
                                shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
                                shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                            }
                            trackInfoShoutcast = shoutcast;
                            // Artist, album and year are emptied so those sections hide, and the
                            // scroll restarts at the top.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = pendingItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // showDialog leads to onPrepareDialog, which fills the dialog from the
                            // fields just set.
                            showDialog(DIALOG_TRACK_INFO);
                            isNewBadHtml(pendingItem.uri);
                        }
                    }
            );
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that tells them apart by its which argument. Cancelling
        // the dialog, for example with back, goes to cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Records the request, then applies it only once storage write permission is held. Without
     * that permission, either a rationale dialog leads to the request or the request is sent
     * directly; in both cases the request code is the MENU_GROUP value, and
     * onRequestPermissionsResult finishes the job. With permission already granted, the sound is
     * set at once and the pending state cleared.
     */
    private void requestSoundSetting(int type, int position) {
        pendingSoundType = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingSoundType is the request code here, so
                                        // onRequestPermissionsResult switches on the same value
                                        // that type had.
                                        ActivityCompat.requestPermissions(Audio58836.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing the rationale drops the pending
                                        // request, so onActivityResult cannot replay it.
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Only the three MENU_GROUP_SET_* values map to a ringtone type; any other type sets
            // nothing but still clears the pending state.
            switch (type) {
                case MENU_GROUP_SET_RINGTONE:
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_SET_NOTIFICATION:
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_SET_ALARM:
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Explains the need first, then opens the system screen for modifying system settings for this
     * package with request code 50. onActivityResult for code 50 checks canWriteSettings again and
     * continues through requestSoundSetting with the stored pending values, so the storage
     * permission step still follows.
     */
    private void requestWriteSettings(int type, int position) {
        pendingSoundType = type;
        pendingTrackIndex = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev452380.app450696"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Below API level M, writing system settings needs no runtime grant, so the check passes;
        // from M on, Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else
            return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE, a
        // device without a voice radio, gives false, which hides and refuses the ringtone option.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY and every other state give
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean cachedFileExists(String path) {
        // False without a bound cache service or for a null or empty name. Otherwise the cache
        // service turns the name into a full path, which is then checked on disk.
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    private Toast toast = null;
    /**
     * One Toast is reused, so each message replaces the text of the previous one instead of
     * queuing behind it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Background colour from the toolbar swatch, applied to the music controls in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Colours for the player controls. They start at a fixed initial value and are replaced by
     * applyToolbarColors; updateShuffleIcon and updateRepeatIcon read them, so icons updated
     * before that call use the initial value.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Stays -1 until onCreate asks AppHelper. The index selects the app name used in share text
     * when no track label exists.
     */
    int appNameIndex = -1;
    /**
     * A colour of -1 means the text colour of the toolbar theme style is used, and activeColor
     * keeps its previous value when that theme attribute is missing (resource id 0). inactiveColor
     * starts equal to activeColor and is blended with the theme style when the attribute exists.
     * Transport buttons and time texts get activeColor; the shuffle and repeat indicators get
     * inactiveColor until their update methods choose a colour per mode.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, resId));
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        final int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.blendColor(ThemeUtils.getThemeStyle(this, resId), activeColor);
        }
        ImageView image;
        image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid row with an
     * item, not a live stream, and, for a ringtone, a device with telephony. Each failure shows a
     * long toast naming the problem. When all checks pass, SetRingtoneService receives the item,
     * the playlist folder and the RingtoneManager type, and it reports back through the broadcasts
     * that SetRingtoneReceiver listens for.
     */
    private void setSystemSound(final int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        final Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        final Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev452380.app450696.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev452380.app450696.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev452380.app450696.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    final Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else {
                final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {
            final Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
        }
    }
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // Rows add their menu items with the list position as the item id and the action as the
        // group id (see onCreateItemContextMenu). Both are needed to act on the right track.
        final int position = menuItem.getItemId();
        // Item ids are row positions, so ListView.INVALID_POSITION (-1) marks an item that belongs
        // to no row, and it is left to super.
        if (position == ListView.INVALID_POSITION) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case (MENU_GROUP_SHOW_TRACK_INFO): {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // pendingInfoItem must be set before showDialog, because onPrepareDialog
                        // reads it to start the lookup for this row.
                        pendingInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case (MENU_GROUP_SET_RINGTONE): {
                // Each sound entry checks its feature flag again. The system-settings grant is
                // obtained first, and requestSoundSetting then handles the storage permission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundSetting(MENU_GROUP_SET_RINGTONE, position);
                    }
                    else {
                        requestWriteSettings(MENU_GROUP_SET_RINGTONE, position);
                    }
                }
                break;
            }
            case (MENU_GROUP_SET_NOTIFICATION): {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundSetting(MENU_GROUP_SET_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettings(MENU_GROUP_SET_NOTIFICATION, position);
                    }
                }
                break;
            }
            case (MENU_GROUP_SET_ALARM): {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundSetting(MENU_GROUP_SET_ALARM, position);
                    }
                    else {
                        requestWriteSettings(MENU_GROUP_SET_ALARM, position);
                    }
                }
                break;
            }
            case (MENU_GROUP_SHARE): {
                Intent intent = null;
                // Shares the row's label as plain text. An item with neither title nor uri falls
                // back to the listening-to text with the app name.
                if (shareItemEnabled) {

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String label = buildTrackLabel(item);
                            if (label.length() == 0) {
                                label = getString(R.string.listening_to, AppHelper.getAppName(this, appNameIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, label);
                        }
                        else {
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
            }

            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                // Download the track and play it once it is cached
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item == null) || !item.isDownloadable() || item.type.isLiveStream()) {
                        break;
                    }
                    // Two fresh request codes are taken so that neither PendingIntent matches an
                    // earlier one; with flags 0, a match would be returned with its old extras and
                    // point at the wrong track.
                    final int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = this.playlist;
                    String trackTitle = item.title;
                    // Bundles with the play request the row index, the playlist id, the manager's
                    // action prefix, the title, and a PendingIntent that reloads
                    // Audio58836_playlist.json through the manager.
                    final Intent playIntent = new Intent("com.mivorio.dev452380.app450696.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev452380.app450696.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mivorio.dev452380.app450696.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev452380.app450696.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev452380.app450696.extra.PLAYLIST_MANAGER_PREFIX", Audio58836_PlaylistManager.getActionPrefix());
                    if ((trackTitle != null) && !trackTitle.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev452380.app450696.extra.TITLE", trackTitle);
                    }
                    final Intent reloadIntent = Audio58836_PlaylistManager.createLoadIntent(this, "Audio58836_playlist.json");
                    playIntent.putExtra("com.mivorio.dev452380.app450696.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0));
                    final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pendingIntent != null) {
                        // A bound cache service takes the play PendingIntent directly. Otherwise
                        // the DOWNLOAD action is started with AUTOPLAY true and the same
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, true, pendingIntent);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev452380.app450696.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev452380.app450696.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.mivorio.dev452380.app450696.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev452380.app450696.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD:
                // Plain download follows the same eligibility rules as download-and-play, with
                // AUTOPLAY false on the path without a bound cache service.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item == null) || !item.isDownloadable() || item.type.isLiveStream()) {
                        break;
                    }
                    if (audioCacheService == null) {
                        Intent cacheIntent = new Intent("com.mivorio.dev452380.app450696.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev452380.app450696.extra.FROM_URI", item.uri);
                        cacheIntent.putExtra("com.mivorio.dev452380.app450696.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                    else {
                        audioCacheService.download(item.uri);
                    }
                }
                break;

            case MENU_GROUP_STOP_DOWNLOADING:
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null) {
                        break;
                    }
                    audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            case MENU_GROUP_PLAY:
            case MENU_GROUP_STREAM:
                // Play and stream entries take the same path through playTrack.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the service holds this playlist and the row is
                // playable. They send the service's own pause or stop action, and the intent names
                // no row.
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (!isPlayingThisPlaylist || !playlist.isPlayable(position)) {
                        break;
                    }
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio58836.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_GROUP_STOP:
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (!isPlayingThisPlaylist || !playlist.isPlayable(position)) {
                        break;
                    }
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio58836.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_GROUP_RESTART:
                // Restart rewinds the service to 0 when it is on this playlist and the row is
                // playable. Otherwise only the cache's stored progress for the row is reset, which
                // needs the bound cache service. The list redraws only when something was reset.
                boolean updateDisplay = false;
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        updateDisplay = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        updateDisplay = true;
                    }

                    if (updateDisplay) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null) {
                        break;
                    }
                    // Deletion goes to the bound cache service, or through the DELETE action when
                    // none is bound.
                    if (audioCacheService == null) {
                        Intent deleteIntent = new Intent("com.mivorio.dev452380.app450696.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev452380.app450696.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                    else {
                        audioCacheService.deleteCache(audioItem.uri);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group reports true, including entries that stopped early on a missing
        // item.
        return true;
    }

    /**
     * Adds entries whose item id is the row position and whose group id is the action, the pair
     * that onContextItemSelected reads back. Track info needs an item; the ringtone entry also
     * needs telephony, while notification, alarm and share depend only on their flags.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Track Info
            menu.add(MENU_GROUP_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            // Without an item, the header falls back to the generic menu title and no track-info
            // entry is offered.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Set ringtone, notification, alarm
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareItemEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service and the playlist both exist and isSamePlaylist reports that
        // the service holds this playlist.
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Cached title view; playTrack and onStop null it so the next setTrackTitle looks it up again.
     */
    private TextView titleView;
    /**
     * Found again on each updatePlayerUi and nulled in onStop; the receiver and progressUpdater
     * skip their seek-bar updates while it is null.
     */
    private SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle, kept even without a view. It is compared with the
     * no-track text and saved in the instance state.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Obtained first in onCreate; onStart and onStop register and unregister the three receivers
     * with it.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when a spinner start was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays it. Saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set for expandable playlists and saved in
     * the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Expands the refresh item's action view as the spinner, or remembers the request when the
     * menu is not built yet.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Collapsing also clears any deferred start, so a spinner requested before the menu existed
     * does not appear later.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // Keeps the current track when the service's playlist is replaced by the given one.
    private void matchPlaylist(final Playlist newPlaylist) {
        // A missing service or playlist leaves everything unchanged.
        if ((audioService == null) || (newPlaylist == null)) {
            return;
        }
        final Playlist servicePlaylist = audioService.getPlaylist();
        // When the service has no playlist, the new one is installed as it is. If the service
        // playlist has content equal to the current one, only its playback state is copied. If it
        // is a different playlist, the method returns without installing anything.
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service playlist's own index is kept when its item at that index is the
                // service's current item. Otherwise the current item is looked up in the new
                // playlist, first as an item and then by uri. For example, index -1 with a current
                // item whose uri sits at row 4 selects row 4; an index that is still invalid
                // leaves the new playlist's index as it was.
                int index = servicePlaylist.getCurrentIndex();
                if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOf(currentItem.uri);
                        }
                    }
                    else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The playback state is copied so that rows and buttons show the service's state on
            // the new object.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        // startIndex is reset to 0 after installation, as at each other setPlaylist call in the
        // activity.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev452380.app450696.Audio58836.PlaylistManager.action.SAVE", null,
                Audio58836.this, Audio58836_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME", "Audio58836_playlist.json");
        // The playlist goes into the manager's static slot before the SAVE intent is started, so
        // the manager finds it when the intent arrives; it is written to Audio58836_playlist.json.
        Audio58836_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty AUTOMATIC playlist carrying the key, the current modes and the owner class,
     * and hands it over through the static slot. It then asks the manager to fill that playlist
     * from the four track resource arrays and save it afterwards. The spinner started here stops
     * on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev452380.app450696.Audio58836.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio58836_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio58836/playlist_2";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio58836_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILES_RES_ID", R.array.Audio58836_track_files);
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio58836_track_titles);
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio58836_track_descriptions);
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio58836_track_types);
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME", "Audio58836_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private SharedPreferences getPrefs() {
        // The mode preferences live in the AUDIOACTIVITY_PREFERENCES file, separate from the
        // activity's own preferences that hold the list position.
        return getSharedPreferences(AUDIOACTIVITY_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The fallback chain of playlist, then service, then OFF runs only when loadSavedRepeatMode
     * returns null, which happens only without a preferences object. Otherwise the stored value
     * wins, or OFF when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                }
                else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }
    /**
     * Follows the same order as getRepeatMode: the stored value, or SEQUENTIAL when unset.
     * Playlist, service and then SEQUENTIAL apply only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name is turned back into a constant with valueOf, which throws
            // IllegalArgumentException when the string names no constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Sets the mode on the activity playlist and shuffles it when shuffle turns on. The service
     * playlist gets the same mode, and it is shuffled separately only when the activity has no
     * playlist or hasSameOrder reports a different order. The icon, the stored preference and an
     * optional toast follow; commit writes synchronously before returning.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and to the activity playlist, then updates the icon, stores
     * the choice and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void restoreListPosition() {
        // Scrolls to the row stored under listIndex by saveListState, or to row 0 when nothing is
        // stored.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listScroll = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listScroll);
            }
        }
    }

    /**
     * Stores the first completely visible row, or 0 when no row is fully visible, together with
     * the playlist's playback state and current index, in the activity's own preferences. Only the
     * row index is read back by restoreListPosition.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return themeValidator.isValid(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio58836_activity_title);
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
    protected void onToolbarSwatchReady(final int defaultColor, final int accentColor) {
        // A default colour of -1 leaves the controls' background unchanged. The accent colour goes
        // to applyToolbarColors, where -1 again means the theme's text colour.
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            final LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }
    /**
     * Rebuilds the player bar from the service. With the service on this playlist, the seek bar is
     * enabled, its maximum is set from getDuration, and position and total time are shown, with -1
     * from either read as 0:00; while playing, progressUpdater is scheduled one second out.
     * Otherwise everything resets to 0:00, the play button and the no-track title, and the rows
     * redraw.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when none has been shown yet or the
                    // no-track text is showing, so a title set by a broadcast is not overwritten.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String formattedPosition;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        formattedPosition = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        formattedPosition = "0:00";
                    }
                    setCurrentTime(formattedPosition);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        formattedPosition = TimeFormat.format(duration);
                    }
                    else {
                        formattedPosition = "0:00";
                    }
                    setTotalTime(formattedPosition);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service is on this playlist; the time
                // label follows the drag whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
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
            }
            else {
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
    }

    /**
     * Selects the row in the playlist first, so the service sees the right current index when it
     * receives the playlist. With an item in the adapter and a service, it installs the playlist
     * and starts the play action with the row index. It then binds when the service is not bound
     * yet, leaving onServiceConnected to refresh the UI, or refreshes the UI now. Without a
     * service, only the selection changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev452380.app450696.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }

    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play installs the playlist in the service and starts from the playlist's current
                // index, or from row 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev452380.app450696.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev452380.app450696.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service is on this playlist, previous and next become rewind and skip
            // commands to it. Otherwise only the local selection moves and the rows redraw,
            // without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator flips between SEQUENTIAL and SHUFFLE; any mode other than
            // SEQUENTIAL counts as on.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
            // with its own toast.
            final Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private void updatePlayPauseButtons(boolean on) {
        // Exactly one of play and pause is visible. Pause shows only when on is true and the
        // service is on this playlist, so playback of another list shows play here.
        boolean showPause = false;
        if (on) {
            showPause = isPlayingThisPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Posts itself again every second while the service is playing and stops after the
            // first run that finds it not playing; nothing happens without a service or a seek
            // bar.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private void resetSeekBar() {
        // Returns the seek bar and the time to the start, finding the seek bar again if onStop
        // cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text still reaches the saved
        // instance state.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopTimeBlink() {
        // Visibility is restored only when the time view exists, leaving the time visible whatever
        // blink phase was last applied.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blink phase: the value the next tick applies before flipping it.
     */
    private boolean timeVisible = false;

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; many methods check it for
     * null first.
     */
    private AudioService audioService;
    private Playlist playlist;
    /**
     * serviceBound follows the connection callbacks. bindRequested is set when bindService is
     * called and tells onStop that unbindService is owed, even before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Feature switches for the row menu. Each is checked both when the menu is built and when an
     * entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareItemEnabled = true;
    /**
     * Keeps the share item in the action bar; when false, the item is removed from the options
     * menu.
     */
    private boolean showShareAction = true;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Nulled when the cache service disconnects.
     */
    private CacheLink cacheLoader;

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service object comes from the binder's serviceRef. The UI is refreshed right
            // away, and the time blinking resumes if the service is paused on this playlist.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if ((audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startTimeBlink();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes the activity's playlist. If it
                // already holds the same playlist, the activity adopts the service's object and
                // gives it to the adapter, so both work on one instance carrying the service's
                // current index and state.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Pending autoplay runs here without the stopped-or-paused check that refreshList
                // applies, and autoPlayTrack wins over refreshPending.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The icons are refreshed because getShuffleMode and getRepeatMode can fall back to
            // service values once the service exists.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        // SEQUENTIAL sets the plain shuffle icon in the inactive colour, and SHUFFLE keeps the
        // current drawable in the active colour. Any other value gets the plain icon and the
        // inactive colour.
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in
        // the active colour, and ALL_TRACKS the plain icon in the active colour. The SRC_IN filter
        // after the switch sets the colour each of these modes ends with.
        final ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The shared cache file is loaded first, and this activity's own cache file is
            // selected afterwards.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.loadCache(AUDIO_CACHE_FILE);
            audioCacheService.selectCache("Audio58836_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Managed dialog ids used by showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Created with the activity on the main thread, so runnables that lookup callbacks post here
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Refresh menu item whose action view serves as the spinner; null before the menu exists or
     * when the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Row to start once the playlist and service are ready, or -1 for none; it comes from the
     * launching intent or from the saved state.
     */
    private int autoPlayTrack = -1;
    private static boolean sFirstRun = true;
    private static MivorioActivity.ThemeValidator themeValidator = new MivorioActivity.ThemeValidator();
    /**
     * Preference file and keys for the shuffle and repeat modes.
     */
    private static final String AUDIOACTIVITY_PREFERENCES = "com.mivorio.dev452380.app450696.AudioActivity";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    /**
     * Shared cache file loaded into the cache service before this activity's own cache file is
     * selected.
     */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
    /**
     * Context menu group ids that onContextItemSelected switches on; the first three also serve as
     * permission request codes.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_STOP_DOWNLOADING = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Binds the audio service once per start, with bindRequested guarding against a second bind,
     * and binds the cache service. It then registers the three local receivers and refreshes the
     * player bar. broadcastManager comes from onCreate, which runs before onStart.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev452380.app450696.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev452380.app450696.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever no connection has been recorded yet.
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev452380.app450696.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when none exists, and onStop unregisters and nulls it,
        // so each start pairs with a stop.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app450696.Audio58836.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev452380.app450696.Audio58836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev452380.app450696.Audio58836.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev452380.app450696.Audio58836.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev452380.app450696.Audio58836.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio58836_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            // Cancels a running cache refresh with interruption; the task checks isCancelled once
            // per row.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds only when a bind was requested, then clears both flags so the next onStart binds
        // again.
        if (bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The views are dropped so that lookups after a restart find them again, and collapsing
        // the spinner also clears a deferred start.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, an expandable playlist is re-expanded when the manager's stored status is
        // EXPANDED. For SAVED, it is reloaded with a maximum age of 86,400,000 ms, which is 24
        // hours. Any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio58836_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettings. With the grant in
        // place the stored request continues; without it the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingSoundType != -1) && (pendingTrackIndex != -1)) {
                    requestSoundSetting(pendingSoundType, pendingTrackIndex);
                }
            }
            else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Store the current list position.
        saveListState();
        // Cleared here and set again only when the activity is being kept across a configuration
        // change.
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the lookup and dialog state so a recreated activity can restore the info dialog or
     * restart the lookup, together with the title and the menu flags.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // no offset is saved and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View view = trackInfoView.findViewById(R.id.scrollview);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With showShareAction set, the share item is pinned to the action bar with its icon;
        // otherwise the item is removed.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed. A spinner start requested before the menu
        // existed is replayed now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }


        // Calls the base class's three-argument variant with the inflater, not the platform
        // method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Handled items return true at once. Repeat items count as handled only when a playlist
        // exists, and items left unhandled, the shuffle entries among them, go on to super.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position and re-expands the playlist from resources;
                // the result arrives as PLAYLIST_EXPANDED.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text unless it is the no-track
                // text, with a shareable link appended. Without a track in the service, it uses
                // the playlist's current row. An empty label becomes the listening-to text with
                // the app name.
                String label = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText();
                    if ((name != null) && (name.length() > 0) && !name.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, name);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableLink()) {
                        if (label.length() > 0) {
                            label += " ";
                        }
                        label += currentItem.uri;
                    }
                }
                else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        label = buildTrackLabel(playlist.getCurrentItem());
                    }
                }
                if (label.length() == 0) {
                    label = getString(R.string.listening_to, AppHelper.getAppName(this, appNameIndex));
                }
                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, label);

                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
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

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }
        if (handled) {
            return handled;
        }
        return super.onOptionsItemSelected(item);
    }

    private CacheRefreshTask cacheTask;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a recreation for a configuration change; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is shown, the shuffle and repeat entries that match the current modes
        // are checked.
        MenuItem subItem = menu.findItem(R.id.shuffle_mode);
        if (subItem != null) {
            SubMenu subMenu = subItem.getSubMenu();
            if (subMenu != null) {
                MenuItem selectedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        subItem = menu.findItem(R.id.repeat_mode);
        if (subItem != null) {
            final SubMenu subMenu = subItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem selectedItem = subMenu.findItem(id);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Cancels a running info lookup and drops the service reference before the base class
        // tears down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Managed dialogs are created once and reused by showDialog until removeDialog drops them;
     * onPrepareDialog fills them every time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Keeps the inflated layout in trackInfoView so refreshTrackInfoViews and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by button or by cancel clears showingTrackInfo, so a
                                // recreation does not bring the dialog back.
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
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup task and removes the dialog;
                // with no task running, cancelling only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Showing the track info dialog refills it from the stored fields, and showing the progress
     * dialog starts a lookup for pendingInfoItem. Live streams fetch stream metadata when
     * isNewBadHtml allows it and otherwise show empty stream data. Asset tracks read tags through
     * AssetInfoTask from an asset file descriptor, and other tracks through FileInfoTask from the
     * uri. Results are posted to handler and end in the info dialog, a toast, or only the removal
     * of the progress dialog.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                refreshTrackInfoViews();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem audioItem = pendingInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingInfoItem = audioItem;
                            MetadataTask.TrackLookupListener listener =
                                    new MetadataTask.TrackLookupListener() {
                                        @Override
                                        public void onShoutcastInfo(ShoutcastInfo info) {
                                            // Both metadata callbacks converge on lookupComplete,
                                            // which clears the task state at once and posts the UI
                                            // work.
                                            lookupComplete(info, null);
                                        }
                                        @Override
                                        public void onError(String text, int code) {
                                            lookupComplete(null, text);
                                        }
                                        public void lookupComplete(final ShoutcastInfo info, final String error) {
                                            infoTask = null;
                                            pendingInfoItem = null;
                                            if (handler != null) {
                                                handler.post(
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Stream data opens the info dialog; an error
                                                                // message closes the progress dialog and shows the
                                                                // reason in a toast.
                                                                if (info != null) {
                                                                    showTrackInfoDialog(audioItem, info);
                                                                }
                                                                else {
                                                                    if (error != null) {
                                                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                                        showToast(getString(R.string.error_could_not_get_stream_info, error));
                                                                    }
                                                                }
                                                            }
                                                        }
                                                );
                                            }
                                        }

                                        // For streams, the tag-based variant only closes the
                                        // progress dialog.
                                        public void lookupComplete(final String artist,
                                                                   final String name,
                                                                   final String album,
                                                                   final String year,
                                                                   final String uri,
                                                                   final Bitmap image) {
                                            infoTask = null;
                                            pendingInfoItem = null;
                                            if (handler != null) {
                                                handler.post(
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                            }
                                                        }
                                                );
                                            }
                                        }
                                    };

                            MetadataTask task = new MetadataTask(listener);
                            infoTask = task;
                            task.execute(audioItem.uri);
                        }
                        else {
                            showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingInfoItem = audioItem;
                        TrackDetailsListener listener =
                                new TrackDetailsListener() {
                                    @Override
                                    public void onTrackDetails(TrackDetails details) {
                                        // A track that can't be read has no tags: the item's own fields show.
                                        TrackDetails tags = (details != null) ? details : new TrackDetails();
                                        lookupComplete(tags.artist, tags.title, tags.album, tags.year, null, null);
                                    }
                                    // For file and asset tracks, the stream-data variant only
                                    // closes the progress dialog.
                                    public void lookupComplete(final ShoutcastInfo info, final String error) {
                                        infoTask = null;
                                        pendingInfoItem = null;
                                        if (handler != null) {
                                            handler.post(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                        }
                                                    }
                                            );
                                        }
                                    }

                                    public void lookupComplete(final String artist,
                                                               final String name,
                                                               final String album,
                                                               final String year,
                                                               final String uri,
                                                               final Bitmap coverArt) {
                                        infoTask = null;
                                        pendingInfoItem = null;
                                        if (handler != null) {
                                            handler.post(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                            // Each tag wins when non-empty and otherwise falls
                                                            // back to the item's own field: an empty tag title
                                                            // with item title "Intro" shows "Intro". The
                                                            // description always comes from the item.
                                                            String shownTitle = ((name != null) && (name.length() > 0)) ? name : audioItem.title;
                                                            String shownArtist = ((artist != null) && (artist.length() > 0)) ? artist : audioItem.artist;
                                                            String shownYear = ((year != null) && (year.length() > 0)) ? year : audioItem.year;
                                                            String shownAlbum = ((album != null) && (album.length() > 0)) ? album : audioItem.album;
                                                            trackInfoTitle = shownTitle;
                                                            trackInfoAlbum = shownAlbum;
                                                            trackInfoArtist = shownArtist;
                                                            trackInfoYear = shownYear;
                                                            trackInfoDescription = audioItem.description;
                                                            showingTrackInfo = true;
                                                            showDialog(DIALOG_TRACK_INFO);
                                                        }
                                                    }
                                            );
                                        }
                                    }
                                };

                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String assetName = audioItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Assets are opened relative to the playlist folder when it is
                                // non-empty: folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
                                if ((folder != null) && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                task.execute(getAssets().openFd(assetName));
                            } catch (final IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                }
                                            }
                                    );
                                }
                            }
                        }
                        else {
                            FileInfoTask task = new FileInfoTask(listener);
                            infoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                }
                else {
                    // With no pending item, the progress dialog is removed and a no-track-selected
                    // toast is shown.
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showToast(getString(R.string.error_no_track_selected));
                                    }
                                }
                        );
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Order matters: broadcastManager is taken first for onStart, the control stub is inflated
     * before the buttons are looked up, and the list's layout manager exists before refreshList
     * restores a position. Saved state is restored next, then autoplay is read, and finally the
     * playlist is either requested from the manager or built in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio58836_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own root id instead of taking the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set up recycler view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value already set is kept.
        if (appNameIndex == -1) {
            appNameIndex = AppHelper.getAppNameIndex(this);
        }

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {

            // A restored info dialog or a pending lookup counts as restoring track info, which
            // changes the load age below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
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
            // A restored title is put back into the view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        final Intent intent = getIntent();
        if (intent != null) {
            // Row position to play once the playlist and service are ready; -1 means none. After
            // a recreation it is the request still pending, from the saved state.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1)
                    : savedInstanceState.getInt("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // When the manager is not already loading, an expandable playlist is requested with a
        // maximum age of 86,400,000 ms (24 hours), or 0 while the info dialog shows or is being
        // restored, and it arrives by broadcast. A playlist that is not expandable is built
        // straight from the four resource arrays and shown.
        if (!Audio58836_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio58836_track_types, R.array.Audio58836_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio58836/playlist_2";
                expander = expander.setResources(this, R.array.Audio58836_track_files, R.array.Audio58836_track_titles, R.array.Audio58836_track_descriptions, R.array.Audio58836_track_types);
                expander.type = Playlist.PlaylistType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // A load is already running and its result will arrive as a broadcast. Only a fresh
            // start recomputes the expandable flag, while a recreation keeps the restored one, and
            // the spinner resumes when the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio58836_track_types, R.array.Audio58836_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio58836_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme-derived colours apply until onToolbarSwatchReady supplies an accent.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the manager to load Audio58836_playlist.json, passing refreshTimeMillis as the
     * maximum-age extra; the answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    protected void loadPlaylist(long refreshTimeMillis) {
        Intent intent = new Intent("com.mivorio.dev452380.app450696.Audio58836.PlaylistManager.action.LOAD", null,
                Audio58836.this, Audio58836_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME", "Audio58836_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshTimeMillis);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }
}
