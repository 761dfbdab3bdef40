/*
 * Runs playlist load, expand and save requests as queued background work, records each outcome as
 * a status both in memory and in shared preferences, and announces results through local
 * broadcasts. onHandleIntent picks the work by intent action on the worker thread. Loading and
 * saving go through a Playlist.PlaylistLoader, and expansion goes through a
 * Playlist.PlaylistExpander built from string-array resources. The playlist last loaded or
 * expanded is kept in a static field, so later intents and other components can still reach it
 * after this service instance is gone. Cancel requests are caught in onStartCommand on the main
 * thread, which flags the running loader or expander through volatile fields.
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

public class Audio58834_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread in loadPlaylist and savePlaylist and read on the main thread in
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by a cancel request and never cleared, so once it is set, every later load or expand
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Static so the playlist outlives each service instance. It is set after a successful load or
     * expand, or through setCurrentPlaylist, and it is the source for expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Latest status in memory. broadcastError and the not-loaded broadcast copy its name into the
     * STATUS extra, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio58834_PlaylistManager() {
        super("Audio58834_PlaylistManager");
    }

    /**
     * Because the max age is put as 0, loads started through this intent never end as STALE; an
     * intent without that extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Builds an intent for use with Context.startService()
        final String LOAD_ACTION = "com.mivorio.dev452380.app450696.Audio58834.PlaylistManager.action.LOAD";
        Intent intent;
        intent = new Intent(LOAD_ACTION, null, context, Audio58834_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME", filename);
        // a max age of 0 disables the age check
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the load was cancelled or failed, the file is
     * missing or unreadable, or the playlist is too old. Status ends as FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING. If the loader reports cancellation or failure without throwing, the status is
     * left as the caller set it. AudioService is told only on success.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        PlaylistStatus resultStatus;
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent loading does not add to the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With a limit of 86,400,000 ms, a playlist stamped 90,000,000 ms ago is
                    // stale. A timestamp later than now gives a negative age and counts as stale
                    // too. A limit of 0 or less skips the check.
                    long playlistAgeMs = now - loader.timestamp;
                    if (maxPlaylistAgeMs > 0) {
                        if (playlistAgeMs < 0 || playlistAgeMs > maxPlaylistAgeMs) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                resultStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                resultStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(resultStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status from any context and returns UNKNOWN when none has been written.
     * The preferences name and key must match saveStatus and setStatus. A stored string that is
     * not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        final String statusPrefsName = "com.mivorio.dev452380.app450696.Audio58834.PlaylistManager";
        final String STATUS_KEY = "STATUS";
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(statusPrefsName, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    public static String getActionPrefix() {
        return "com.mivorio.dev452380.app450696.Audio58834.PlaylistManager.";
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * A null playlist, or a null or empty filename, skips the write and is reported like a failed
     * write: ERROR_SAVING plus an error broadcast. Success ends as SAVED with a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader that wraps the playlist is stored in the shared field, so onStartCommand
            // and onDestroy can see it while the write runs.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) { return; }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Status is set before broadcastError because the broadcast copies the current status
        // name.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each change goes to the field, which this instance's broadcasts read, and to shared
     * preferences, which the static readStatus checks read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final String STATUS_KEY = "STATUS";
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev452380.app450696.Audio58834.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME", filename);
        // broadcaster is created in onCreate, so this relies on onCreate having run.
        broadcaster.sendBroadcast(i);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev452380.app450696.Audio58834.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                spe.commit();
            }
        }
    }

    /**
     * The current status is always sent. Filename and playlist id are added only when they are not
     * null, so receivers must cope with either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev452380.app450696.Audio58834.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so the result reflects the last status written, even by an
     * instance that has since stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) { return true; }
        return false;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) { return true; }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not flagged, so a write in progress is left to finish.
        // Otherwise a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))  { expander.cancel(); }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent == null) { return; }
        final String LOAD_ACTION = "com.mivorio.dev452380.app450696.Audio58834.PlaylistManager.action.LOAD";
        final String EXPAND_ACTION = "com.mivorio.dev452380.app450696.Audio58834.PlaylistManager.action.EXPAND";
        final String SAVE_ACTION = "com.mivorio.dev452380.app450696.Audio58834.PlaylistManager.action.SAVE";
        final String CANCEL_ACTION = "com.mivorio.dev452380.app450696.Audio58834.PlaylistManager.action.CANCEL";
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day. It is used only when the load
        // intent carries no max-age extra.
        final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
        String action = intent.getAction();
        if (LOAD_ACTION.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME");
            long maxPlaylistAgeMs = intent.getLongExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
            playlist = null;
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxPlaylistAgeMs);
                // Checked after loading, because a cancel arriving on the main thread can only
                // flag this instance, the loader or the expander.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The playlist becomes the shared current one before the loaded broadcast is sent,
                // so receivers that call getCurrentPlaylist see it.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev452380.app450696.Audio58834.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME", filename);
                        i.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(i);
                    }
                    return;
                }
            } else {
                // A missing or empty filename fails at once, and no load is attempted.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Reached when loadPlaylist returned null without a cancellation. The STATUS extra
            // tells receivers why, for example STALE or NOT_FOUND, or still LOADING when the
            // loader failed without throwing.
            Intent i = new Intent();
            i.setAction("com.mivorio.dev452380.app450696.Audio58834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.STATUS", status.name());
            i.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(i);
            return;
        } // LOAD_ACTION
        if (EXPAND_ACTION.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Resources r;
            Playlist expandedPlaylist = null;
            // Expansion starts from the shared current playlist. If there is none, the request
            // ends as ERROR_EXPANDING with no filename or id.
            Playlist base = currentPlaylist;
            if (base != null) {
                String playlistId = base.id;
                // Missing resource ids default to 0. getStringArray throws
                // Resources.NotFoundException for an id that names no string array, so callers
                // must supply all four.
                int filesResId = intent.getIntExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descResId = intent.getIntExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesResId = intent.getIntExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME");
                // Saving follows only when it is requested and the filename is not empty. A null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, base.id);
                    return;
                } else if (base != null) {
                    r = getResources();
                    if (r != null) {
                        // Kept in the shared field so a cancel can reach it during expand. Base
                        // metadata is copied onto it so the expanded playlist keeps its artist,
                        // album, year and artwork.
                        expander = new Playlist.PlaylistExpander(base.id, base.title);
                        if (expander != null) {
                            String filenames[] = r.getStringArray(filesResId);
                            String titles[] = r.getStringArray(titlesResId);
                            String descriptions[] = r.getStringArray(descResId);
                            String trackTypes[] = r.getStringArray(typesResId);
                            expander.artist = base.artist;
                            expander.album = base.album;
                            expander.year = base.year;
                            expander.artwork = base.artwork;
                            expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation takes priority over a result, so an expansion cancelled midway is
                // reported as cancelled even if it built a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // AudioService is told before the shared playlist is replaced and the
                    // broadcast is sent. When a save follows, the status then moves on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev452380.app450696.Audio58834.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        i.putExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(i);
                    }

                    if (saveExpandedPlaylist) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } // EXPAND_ACTION
        else if (SAVE_ACTION.equals(action)) {
            // Saves whatever playlist is current; if there is none, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.mivorio.dev452380.app450696.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        } // SAVE_ACTION
        else if (CANCEL_ACTION.equals(action)) {
            // cancelling is handled in onStartCommand
        }  // CANCEL_ACTION

    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while onHandleIntent is still busy with earlier work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            final String CANCEL_ACTION = "com.mivorio.dev452380.app450696.Audio58834.PlaylistManager.action.CANCEL";
            if (CANCEL_ACTION.equals(action)) {
                // Flags this instance and any loader or expander in progress; the worker checks
                // these flags once its current step returns. stopSelf then asks the service to
                // stop.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with it
        // when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }
}
