/*
 * Runs playlist requests one at a time on an IntentService worker thread. LOAD reads a playlist
 * file and may reject it as stale, EXPAND rebuilds the current playlist from string-array
 * resources, and SAVE writes it to a file. All three share the static currentPlaylist, so EXPAND
 * and SAVE act on whatever LOAD or setCurrentPlaylist last stored. Each outcome goes out as a
 * local broadcast, and every status change is also written to SharedPreferences so the static
 * isBusy helpers can read it from other components. CANCEL is acted on in onStartCommand on the
 * main thread, because onHandleIntent only reaches queued intents after the running one ends.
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

public class Audio58836_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus keeps the stored copy in preferences in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile so that onStartCommand and onDestroy, on the main thread, see the loader or
     * expander the worker thread created and can cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by a CANCEL request; LOAD and EXPAND check it to report a cancelled
     * outcome.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance for as long as the process lives, and other
     * components read it through getCurrentPlaylist.
     */
    static private Playlist currentPlaylist;
    /**
     * Also used as the SharedPreferences file name in saveStatus and loadStatus.
     */
    static final String ACTION_PREFIX = "com.mivorio.dev452380.app450696.Audio58836.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";

    static final String EXTRA_STATUS = "com.mivorio.dev452380.app450696.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev452380.app450696.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of 0 or less turns the age check in loadPlaylistFile off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev452380.app450696.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev452380.app450696.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev452380.app450696.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev452380.app450696.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev452380.app450696.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev452380.app450696.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    @SuppressWarnings("SameParameterValue")
    public Audio58836_PlaylistManager() {
        super("Audio58836_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file
     * regardless of its age.
     */
    @SuppressWarnings("SameParameterValue")
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent: the action is checked in onHandleIntent and the component targets this
        // service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio58836_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 skips the staleness check; if the extra were absent, onHandleIntent would fall back to
        // 86400000 ms, one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Null playlist or a null or empty filename ends in ERROR_SAVING; otherwise status moves from
     * SAVING to SAVED or to ERROR_SAVING, each with a matching broadcast.
     */
    private void savePlaylist(Playlist playlist, String filenameToSaveTo) {
        if (playlist == null || filenameToSaveTo == null || "".equals(filenameToSaveTo)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameToSaveTo, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            try {
                // Kept in the shared field so a CANCEL can mark it, while onDestroy leaves it
                // alone as long as status is SAVING.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    loader.save(this, filenameToSaveTo);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filenameToSaveTo);
                }
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filenameToSaveTo, null);
            }
        }
    }

    /**
     * Callers set the failure status first, because its name is read here so receivers can tell
     * which stage failed.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast effectively that the load/save process has failed.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The in-memory field serves this instance; the preference copy is what the static helpers
     * read.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsPrivateEditor = settings.edit();
            if (prefsPrivateEditor != null) {
                prefsPrivateEditor.putString(key, status.name());
                // commit writes synchronously, so the new status is readable through loadStatus as
                // soon as setStatus returns.
                prefsPrivateEditor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filenameToSaveTo) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filenameToSaveTo);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; stored values are always enum names from
     * setStatus, so valueOf can map them back.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts as busy for both loading and saving, since an expand may end with a save.
     */
    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Adds a trailing dot to the prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this field, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we have a loader and it's running then cancel it, unless saving
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        // If we have an expander and it's running then cancel it
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, in the order the intents were started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Flag loading
                setStatus(PlaylistStatus.LOADING);
                // Load the playlist file
                final String filenameToLoad = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms, one day, when the caller gave no max age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist;
                if (filenameToLoad == null || "".equals(filenameToLoad)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filenameToLoad, null);
                } else {
                    playlist = loadPlaylistFile(filenameToLoad, maxAge);
                    // Cancellation wins over the result: a playlist that did load is thrown away
                    // and reported as CANCELLED_LOADING, and an expander left cancelled by an
                    // earlier request also leads here.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filenameToLoad, null);
                    } else if (playlist == null) {
                        // Play list not found or not ok to use.
                        // A broadcast message saying so
                        Intent resultIntent = new Intent();
                        // The status sent is whatever loadPlaylistFile left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, or still LOADING when the loader failed
                        // without throwing.
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filenameToLoad);
                        broadcastManager.sendBroadcast(resultIntent);
                    } else {
                        // Incoming data as expected, broadcast an event
                        if (playlist != null) {
                            // currentPlaylist is replaced before the broadcast goes out, so
                            // receivers can read the new playlist through getCurrentPlaylist.
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Store in static variable
                            currentPlaylist = playlist;
                            // Now broadcast for use elsewhere in app.
                            resultIntent.putExtra(EXTRA_FILENAME, filenameToLoad);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Flag expanding
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the currently stored playlist file
                Playlist playlistToExpand = currentPlaylist;
                // EXPAND needs a playlist already set by an earlier LOAD or by setCurrentPlaylist.
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expandedPlaylist;

                    // The id is captured up front for the error broadcasts further down.
                    String playlistId = playlistToExpand.id;
                    expandedPlaylist = null;
                    // The caller has to supply all four array resource ids; each is passed to
                    // getStringArray below.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filenameToSaveTo = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a filename extra of "" gives false whatever the flag says, while a
                    // null filename passes this test and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filenameToSaveTo) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The flag is checked only here, before any work; return skips the result
                    // handling below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expanding so that a CANCEL arriving on
                            // the main thread can reach it.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                    playlistToExpand.title);
                            if (expander != null) {
                                // Fetch the track arrays
                                final String[] files =
                                        res.getStringArray(filesResourceId);
                                final String[] titles =
                                        res.getStringArray(titlesResourceId);
                                final String[] descriptions =
                                        res.getStringArray(descriptionsResourceId);
                                final String[] trackTypes =
                                        res.getStringArray(trackTypesResourceId);
                                // Carry the playlist settings over to the expander
                                expander.shuffleMode = playlistToExpand.shuffleMode;
                                // Playback settings are copied over so that the expanded playlist
                                // keeps them.
                                expander.repeatMode = playlistToExpand.repeatMode;
                                expander.autoPlay = playlistToExpand.autoPlay;
                                expander.continuousPlay = playlistToExpand.continuousPlay;
                                // Start expansion
                                expandedPlaylist = expander.expand(files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // As with loading, a cancel during expansion discards the built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {

                        // Play list expanded as expected
                        setStatus(PlaylistStatus.EXPANDED);

                        // Gets the expanded playlist, and is called before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Incoming data as expected, broadcast an event
                        if (expandedPlaylist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Store in static variable
                            currentPlaylist = expandedPlaylist;
                            // Now broadcast for use elsewhere in app.
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }

                        // Save it if requested
                        if (saveAfterExpanding) {
                            // Runs inside the same request: status goes from EXPANDED to SAVING to
                            // SAVED or ERROR_SAVING, and receivers get an EXPANDED broadcast
                            // followed by a SAVED or ERROR broadcast.
                            savePlaylist(expandedPlaylist, filenameToSaveTo);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Flag saving
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and turns a null currentPlaylist into
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // NOTE: Can't do anything here since the service is still consuming Actions.
                // Must directly implement cancellation in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when loading succeeded, was not cancelled and passed the age check
     * with status FRESH; every other path returns null with the status explaining why.
     */
    private Playlist loadPlaylistFile(String filenameToLoadFrom, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                loader.load(this,
                        filenameToLoadFrom);
                if (!loader.isCancelled() &&
                        !loader.hasFailed()) {
                    long age = now-loader.timestamp;
                    // Example: maxAge 86400000 and a timestamp two days old give an age of
                    // 172800000, which is too old, so the result is STALE and null; a timestamp in
                    // the future makes age negative and is also stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Don't continue loading if file too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Having loaded without cancelling get a new play list object
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch has to come before the IOException catch, since FileNotFoundException
                // is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Runs on the main thread as each start request arrives, so a cancel takes effect at once even
     * while the worker is busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation unless a save is in
                // progress.
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent, where a CANCEL intent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
