/*
 * Keeps an index of downloaded audio files (an AudioCacheMap) and runs the work around it by
 * starting helper services: FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater. Each helper reports back through local broadcasts, and the receivers here
 * update the index, keep the foreground notification, and rebroadcast AudioCache events to the
 * app. The shared state is the current map, the name of the cache it belongs to, and the names
 * being saved or loaded, which stop the same work from starting twice. Change and save timestamps
 * decide whether a save is needed. A static registry lets helpers exchange maps by file name.
 * onCreate must run before any broadcast is sent, because it sets localBroadcastManager.
 */
package com.mivorio.dev452380.app450696;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every CacheController query is forwarded to the current cacheMap. When the map is null, which it
 * is after onDestroy, the query returns "", false or CacheItem.empty().
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * This is the capacity given to every AudioCacheMap this service creates: in the field
     * initializer, in onCreate when the map is missing or is AudioCacheMap.EMPTY, and in
     * switchCache when no map is registered for a name.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance. Because onUnbind returns true,
        // the system calls onRebind for later binds instead of onBind.
        return new ServiceBinder<>(this);
    }

    /** The application context, for the cache index and the network check, which have none of their own. */
    static Context appContext;

    /**
     * Counts the foreground notification posts made by showNotification. Each completion, cancel
     * or error of a tracked URI lowers it through decrementActive. At zero the cache is saved and
     * the foreground state ends.
     */
    private int activeDownloads;

    /**
     * All four receivers are created and registered in onCreate and set back to null in onDestroy.
     * The null checks there stop a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Holds the cache file the loader is working on. startLoader ignores a second request for the
     * same name until a LOADED, CANCELLED or error broadcast resets this to "".
     */
    private String loadingFilename;
    /**
     * Holds the cache file the saver is working on. Saver broadcasts for any other name are
     * ignored, and startSaver will not start the same name twice while this is set.
     */
    private String savingFilename;
    /**
     * Names the cache that cacheMap belongs to. An empty value means no cache is selected yet, and
     * selectCache then loads without saving first.
     */
    private String currentFilename = "";
    /**
     * When this is not empty, any outcome of a save (saved, cancelled or error) starts a loader
     * for this name and clears it. startLoader and the LOADED branch also clear it when they
     * handle the same name.
     */
    private String pendingFilename = "";
    /**
     * hasChanges compares these timestamps. lastChangeTime is stamped on every status broadcast
     * and every load. lastSaveTime takes savingTime when a save succeeds.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * This is taken when the save starts, not when it ends, so changes made during the save still
     * count as unsaved. Example: the save starts at 100, a status change happens at 150, and SAVED
     * arrives at 200. lastSaveTime becomes 100, which is less than 150, so hasChanges stays true.
     */
    private long savingTime;

    /**
     * An optional second listener. broadcastStatusListener calls it after sending its own
     * broadcast.
     */
    private StatusListener statusListener;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Holds the URIs whose downloads are counted in activeDownloads. It is created lazily as an
     * ArraySet and set back to null whenever it empties.
     */
    private Set<String> downloadingUris;

    /**
     * Attached to every map this service adopts. It turns a map's delete result into a DELETED
     * broadcast on success or an ERROR broadcast on failure.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(final String cacheUri, final String path, final boolean result) {
            if (result) {
                sendDeleted(cacheUri, path);
            } else {
                sendErrorMessage(cacheUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /**
     * Set in onCreate. Every send method below uses it, so none of them may be called before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * The URI goes in the FILE extra, which is the same key broadcastStatusListener uses for the
     * item it reports.
     */
    final void sendErrorMessage(final String cacheUri, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev452380.app450696.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev452380.app450696.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev452380.app450696.extra.FILE", cacheUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR with an empty FILE and no message, for failures that cannot be tied to one
     * item. These are save failures, load failures and download errors that carry no text.
     */
    final void sendError() {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev452380.app450696.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev452380.app450696.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Also used when the updater reports that another cache recorded a download, so listeners see
     * one DOWNLOADED event in both cases.
     */
    final void sendDownloaded(final String cacheUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev452380.app450696.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev452380.app450696.extra.FROM_URI", cacheUri);
        intent.putExtra("com.mivorio.dev452380.app450696.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Has the same extras as DOWNLOADED under a different action. download sends it when an
     * existing file makes a new download unnecessary.
     */
    private void sendAlreadyInCache(final String cacheUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev452380.app450696.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev452380.app450696.extra.FROM_URI", cacheUri);
        intent.putExtra("com.mivorio.dev452380.app450696.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(final String cacheUri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev452380.app450696.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev452380.app450696.extra.FROM_URI", cacheUri);
        intent.putExtra("com.mivorio.dev452380.app450696.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Installed on every map this service adopts. Each status change stamps lastChangeTime, which
     * is what makes hasChanges true and lets saveIfChanged act. The status travels as the enum
     * name.
     */
    private final StatusListener broadcastStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(final String cacheUri, final CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev452380.app450696.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev452380.app450696.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev452380.app450696.extra.FILE", cacheUri);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(cacheUri, status);
            }
        }
    };

    private void startSaver(final String filename, final AudioCacheMap cacheMap) {
        // The checks skip an empty name, a null map, and a name already being saved.
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the file name, so the map is registered in the static
            // registry first, where the saver can look it up by that name.
            putCacheMap(filename, cacheMap);
            intent.putExtra("com.mivorio.dev452380.app450696.extra.FILENAME", filename);
            savingFilename = filename;
            // Stamped before the saver starts. See savingTime for why the start time is the one
            // that counts.
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoader(final String filename) {
        // A request for the name already loading is dropped. Issuing a load also settles a pending
        // request for the same name.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev452380.app450696.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    // Hands a downloaded file of a cache that is not the current one to the updater service.
    private void startUpdater(final String filename, final String key, final String path, final Intent sourceIntent) {
        // Nothing is sent unless all three values are non-empty. Extras from the source broadcast,
        // such as AUTOPLAY and AUTOPLAY_INTENT, are copied first, so the three explicit puts below
        // override any keys with the same name.
        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            final Intent intent = new Intent("com.mivorio.dev452380.app450696.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (sourceIntent != null) {
                intent.putExtras(sourceIntent.getExtras());
            }
            intent.putExtra("com.mivorio.dev452380.app450696.extra.AUDIO_CACHE_FILENAME", filename);
            intent.putExtra("com.mivorio.dev452380.app450696.extra.KEY", key);
            intent.putExtra("com.mivorio.dev452380.app450696.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and reused, so progress updates rebuild the same notification rather than a new
     * one. It uses the "audio_cache" channel, which onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Static, so code without a Context can reach the application context once any instance
        // has been created.
        appContext = getApplicationContext();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. This one is low importance, shows no
        // badge, lights or vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already built a map. This replaces it only if it is null or
        // the EMPTY placeholder.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        // Without this listener, status changes would neither broadcast nor mark the cache as
        // changed.
        cacheMap.statusListener = broadcastStatusListener;

        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app450696.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev452380.app450696.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev452380.app450696.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev452380.app450696.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev452380.app450696.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app450696.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev452380.app450696.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev452380.app450696.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver starts with no save in flight.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app450696.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev452380.app450696.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev452380.app450696.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev452380.app450696.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Registering the loader receiver likewise starts with no load in flight.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app450696.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev452380.app450696.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev452380.app450696.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so broadcasts for work still running are no longer
        // handled here.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must come before cacheMap is cleared, because startSaver reads the map and does
        // nothing when it is null.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may still be held in the static registry, which startSaver filled, so its
            // callbacks are detached to stop them from reaching this destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START and SET_ITEM only make sure the service is running. The other actions carry their
        // data in extras. START_NOT_STICKY means the system does not recreate the service after
        // killing it unless new intents arrive.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev452380.app450696.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev452380.app450696.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.FILENAME");
            // With no FILENAME extra, the current cache is used. Example: if currentFilename is
            // "main" and the extra is missing, "main" is saved.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // When ONLY_IF_CHANGED is false the save always runs. When it is true, the save runs
            // only if hasChanges reports a change since the last successful save.
            if (!intent.getBooleanExtra("com.mivorio.dev452380.app450696.extra.ONLY_IF_CHANGED", false) || hasChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev452380.app450696.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.mivorio.dev452380.app450696.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev452380.app450696.AudioCache.action.DOWNLOAD")) {
            // Passes the DOWNLOAD extras through. A missing OVERWRITE or AUTOPLAY flag defaults to
            // false.
            download(intent.getStringExtra("com.mivorio.dev452380.app450696.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev452380.app450696.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev452380.app450696.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.mivorio.dev452380.app450696.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.mivorio.dev452380.app450696.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.mivorio.dev452380.app450696.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * Goes through the map, so the change also reaches broadcastStatusListener.
     */
    public final void setStatus(final String uri, final CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    /**
     * Every call raises the count and posts the same notification id with startForeground. The
     * count therefore equals the number of downloads started, and each one must later be balanced
     * by decrementActive.
     */
    private void showNotification(final android.app.Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public final boolean download(final String fromUri) {
        // Neither overwrites nor autoplays.
        return download(fromUri, false, false, null);
    }

    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        // A URI already being tracked returns true without a second request. true means the
        // request was handled or started. false means nothing was started: no map, an empty URI,
        // or no network.
        if (isDownloading(fromUri)) {
            return true;
        }
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // Without overwrite, an entry whose file still exists is marked READY and announced as
        // already cached. If the file is gone, the entry is downloaded again.
        if (!overwrite && cacheMap.hasFile(fromUri)) {
            final String toPath = cacheMap.getPath(fromUri);
            if (new File(toPath).exists()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                sendAlreadyInCache(fromUri, toPath);
                return true;
            }
        }
        // The existing-file check comes before the network check, so cached items are still served
        // when offline.
        if (!NetworkUtils.isConnected()) {
            return false;
        }

        cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        // The directory may already exist, so the mkdirs result is not checked.
        new File(cacheMap.getDirectory()).mkdirs();
        final String toPath = cacheMap.makeTempPath(fromUri);
        // The temporary path is stored in the map before the intent is built, and TO_PATH reads it
        // back from there.
        cacheMap.setPath(fromUri, toPath);
        final Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev452380.app450696.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev452380.app450696.extra.TO_PATH", cacheMap.getPath(fromUri));
        intent.putExtra("com.mivorio.dev452380.app450696.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev452380.app450696.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache that was current when it started. The receiver compares
        // this tag with currentFilename to tell whether the cache has been switched in the
        // meantime.
        intent.putExtra("com.mivorio.dev452380.app450696.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.mivorio.dev452380.app450696.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.mivorio.dev452380.app450696.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.mivorio.dev452380.app450696.extra.OVERWRITE", overwrite);
        final ArrayList<String> badMimeTypes = new ArrayList<String>();
        badMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev452380.app450696.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
        android.app.Notification n = getNotificationBuilder()
                .setContentText("")
                .build();
        // The foreground notification goes up before the downloader starts. addDownloading then
        // records the URI, so later duplicate calls stop at the isDownloading check above.
        showNotification(n);
        startService(intent);
        addDownloading(fromUri);
        return true;
    }

    /**
     * Empties to null, so isDownloading's null check covers both the never-used and the drained
     * states.
     */
    private void removeDownloading(final String uri) {
        if (downloadingUris != null) {
            downloadingUris.remove(uri);
            if (downloadingUris.isEmpty()) {
                downloadingUris = null;
            }
        }
    }

    private void addDownloading(final String uri) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(uri);
    }

    final boolean isDownloading(final String uri) {
        // A null URI always answers false.
        return downloadingUris != null && uri != null && downloadingUris.contains(uri);
    }

    private void decrementActive() {
        // The count is clamped at zero. When the last download finishes, any changes are saved and
        // stopForeground(true) also removes the notification.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    public final boolean deleteCache(final String cacheUri) {
        // Returns true whenever the map has an entry for the URI, even if the path is empty or the
        // delete has not finished yet. The actual result arrives later as a DELETED or ERROR
        // broadcast.
        if (cacheMap != null && cacheUri != null && cacheUri.length() > 0 && cacheMap.hasFile(cacheUri)) {
            final String path = cacheMap.getPath(cacheUri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The callback runs after the background delete and reads the service's
                    // cacheMap field at that moment, not the map that existed when deleteCache was
                    // called.
                    final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onComplete(final boolean success) {
                            if (success) {
                                cacheMap.setCached(cacheUri, false);
                                cacheMap.setStatus(cacheUri, CacheItem.CacheState.READY);
                                sendDeleted(cacheUri, path);
                            } else {
                                sendErrorMessage(cacheUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // When the file is already gone, the entry is marked uncached and READY, with
                    // no broadcast.
                    cacheMap.setCached(cacheUri, false);
                    cacheMap.setStatus(cacheUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final void cancelDownload(final String cacheUri) {
        if (cacheMap != null && cacheUri != null && cacheUri.length() > 0) {
            final CacheItem.CacheState status = cacheMap.getStatus(cacheUri);
            // Only queued or running downloads are cancelled. The downloader answers with a
            // CANCELLED broadcast, and the receiver then sets the status and balances
            // activeDownloads.
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent = new Intent("com.mivorio.dev452380.app450696.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev452380.app450696.extra.FROM_URI", cacheUri);
                intent.putExtra("com.mivorio.dev452380.app450696.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev452380.app450696.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    @Override
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    @Override
    public final String getFileName(final String cacheUri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(cacheUri);
        }
        return "";
    }

    @Override
    public final boolean hasFile(final String cacheUri) {
        if (cacheMap != null) {
            return cacheMap.hasFile(cacheUri);
        }
        return false;
    }

    @Override
    public final boolean isCached(final String cacheUri) {
        // Answers from cacheMap.contains, while hasFile answers from cacheMap.hasFile.
        if (cacheMap != null) {
            return cacheMap.contains(cacheUri);
        }
        return false;
    }

    @Override
    public final void setCached(final String cacheUri, final boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(cacheUri, cached);
        }
    }

    @Override
    public final void setProgress(final String cacheUri, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(cacheUri, progress);
        }
    }

    public final void setProgressAndStatus(final String cacheUri, final int progress, final CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(cacheUri, progress, status);
        }
    }

    @Override
    public final CacheItem getCacheItem(final String cacheUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(cacheUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final String getPath(final String cacheUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(cacheUri);
        }
        return "";
    }

    /** The path of a file in the cache: a name is taken in the cache directory, an absolute path is kept. */
    public final String getCachePath(final String fileName) {
        // Example: with the cache directory at /cache, "a.mp3" becomes "/cache/a.mp3", while
        // "/music/b.mp3" is returned as given.
        return new File(fileName).isAbsolute() ? fileName : new File(getCacheDirectory(), fileName).getAbsolutePath();
    }

    // Returns the part of a path after the last '/' (or '\' if there is none).
    private static String fileName(String toPath) {
        if (toPath == null) return "";
        // A backslash is looked for only when there is no '/'. Examples: "/cache/t.mp3" gives
        // "t.mp3", "C:\x\y.mp3" gives "y.mp3", and "t.mp3" is returned unchanged.
        int pos = toPath.lastIndexOf('/');
        if (pos < 0) {
            pos = toPath.lastIndexOf('\\');
        }
        if (pos >= 0) {
            toPath = toPath.substring(pos + 1);
        }
        return toPath;
    }

    /**
     * A static registry of maps by cache file name, shared with the helper services that save,
     * load and update by name. ConcurrentHashMap lets lookups and updates from different threads
     * proceed without outside locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * An empty name is ignored. A null map removes the name's entry.
     */
    public static void putCacheMap(final String filename, final AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(final String filename) {
        // Returns null for an empty name or when nothing has been registered yet.
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    final void sendLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev452380.app450696.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev452380.app450696.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Also sent when a save is cancelled, with the name of the cache that was being saved.
     */
    final void sendLoadCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev452380.app450696.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev452380.app450696.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores "notfound_" plus the file name as true in the "AudioCacheService" preferences.
     * loadCache checks this flag through isNotFound and skips flagged files.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                final SharedPreferences.Editor edit = sharedPrefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    private void saveCurrent() {
        // The map is registered before the save so that the saver finds it under the current name.
        putCacheMap(currentFilename, cacheMap);
        saveCache(currentFilename);
    }

    private void saveIfChanged() {
        // Does nothing when nothing has changed since the last successful save, or when no cache
        // is named.
        if (hasChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    private boolean hasChanges() {
        // Example: a change at 500 after a save that started at 400 gives true. A change at 300
        // with the same save gives false.
        return lastChangeTime > lastSaveTime;
    }

    // Merges a loaded cache file into the current cache, then deletes the file and marks it as gone.
    private boolean mergeAndDelete(final String filename) {
        // Merging the current file into itself is refused. The loaded map must already be
        // registered under its name, or false is returned.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            final AudioCacheMap loaded = getCacheMap(filename);
            if (loaded != null) {
                if (loaded != null) {
                    loaded.deleteCallback = deleteCallback;
                    loaded.statusListener = broadcastStatusListener;
                    // The current map's entries are merged into the loaded map, and the loaded map
                    // then becomes current. It is registered under the current name, so "b" merged
                    // into current "a" leaves the registry entry for "a" holding the combined map.
                    if (loaded != cacheMap && cacheMap != null) {
                        loaded.merge(cacheMap);
                    }
                    cacheMap = loaded;
                    putCacheMap(currentFilename, cacheMap);
                }
                // getFileStreamPath resolves the name in the app's private files directory.
                final File dataFile = getFileStreamPath(filename);
                final String path = dataFile.getAbsolutePath();
                if (dataFile.exists()) {
                    // The delete result is ignored. The flag and registry removal below happen
                    // either way.
                    final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onComplete(final boolean success) {
                        }
                    });
                    task.execute(path);
                }
                markNotFound(AudioCacheService.this, filename);
                if (filename != null && filename.length() > 0) {
                    if (cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }
                }
                // true tells the loader receiver to stamp a change and broadcast LOADED, so the
                // merged map is saved later.
                return true;
            }
        }
        return false;
    }

    public final void loadCache(final String filename) {
        // The name must not be null. Files flagged as not found and the current file are skipped,
        // and MERGE_AND_DELETE routes the loader's LOADED broadcast to mergeAndDelete.
        if (filename.length() > 0 && !isNotFound(this, filename)) {
            if (!filename.equals(currentFilename)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev452380.app450696.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev452380.app450696.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    private static boolean isNotFound(final Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                // A missing key reads as not flagged.
                return sharedPrefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    @Override
    public final void selectCache(final String filename) {
        // The name must not be null. The same name does nothing. When a current name exists, it is
        // saved and then switched to without merging. With no current name, the unnamed map's
        // entries are merged into the target.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    saveCurrent();
                } else {
                    switchCache(filename, true);
                    return;
                }
            }
            // Also reached with a null map, such as after onDestroy, which goes straight to
            // switching without a merge.
            switchCache(filename, false);
        }
    }

    private void switchCache(final String filename, final boolean loadOnly) {
        // With no registered map, an empty map is installed and registered, and a load is started.
        // Its LOADED broadcast calls this again with loadOnly set, adopting whatever is registered
        // under the name by then.
        final AudioCacheMap actualCache = getCacheMap(filename);
        if (actualCache == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cacheMap.statusListener = broadcastStatusListener;
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            actualCache.deleteCallback = deleteCallback;
            actualCache.statusListener = broadcastStatusListener;
            // Only a load merges the previous map into the adopted one. A switch after saving
            // drops the old map from use.
            if (loadOnly && cacheMap != null && actualCache != cacheMap) {
                actualCache.merge(cacheMap);
            }
            cacheMap = actualCache;
        }
        // Set in both branches, so broadcasts tagged with the old name count as not current from
        // here on.
        currentFilename = filename;
    }

    private void saveCache(final String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Applies downloader events to the current map when the download was tagged with the current
     * cache, or when the current map already has the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFilename);
            if ("com.mivorio.dev452380.app450696.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.FROM_URI");
                // DOWNLOADING also adds the URI to the tracked set, which is a no-op for downloads
                // started here.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addDownloading(fromUri);

                    final Intent sendIntent = new Intent();
                    sendIntent.setAction("com.mivorio.dev452380.app450696.AudioCache.broadcast.DOWNLOADING");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.mivorio.dev452380.app450696.extra.FROM_URI", fromUri);
                    sendIntent.putExtra("com.mivorio.dev452380.app450696.extra.TO_PATH", toPath);

                    localBroadcastManager.sendBroadcast(sendIntent);
                }
            }
            if ("com.mivorio.dev452380.app450696.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.TO_PATH");
                        // Marking the entry as cached and setting the status triggers the
                        // listener, which stamps a change for the next save.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev452380.app450696.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // A cancelled PendingIntent is ignored. Autoplay is best effort.
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev452380.app450696.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before removal, since removing the URI changes what isDownloading
                        // answers. The count is lowered only for URIs this service counted.
                        boolean decrement = isDownloading(fromUri);
                        removeDownloading(fromUri);
                        sendDownloaded(fromUri, toPath);
                        if (decrement) {
                            decrementActive();
                        }
                    }
                    // files of other caches are recorded by the updater service
                    if (!isCurrent) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.TO_PATH");
                        startUpdater(filename, fromUri, toPath, intent);
                    }
                }
            } else if ("com.mivorio.dev452380.app450696.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    // Missing extras default to 0. Byte counts are cast to int for the progress
                    // bar.
                    final long progress = intent.getLongExtra("com.mivorio.dev452380.app450696.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.mivorio.dev452380.app450696.extra.TOTAL_BYTES", 0);

                    final String toPath = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.TO_PATH");
                    final String fileName = toPath != null ? fileName(toPath) : "";

                    android.app.Notification n = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            } else if ("com.mivorio.dev452380.app450696.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
                // The tracked count is balanced even when the URI no longer belongs to the current
                // cache.
                if (isDownloading(fromUri)) {
                    removeDownloading(fromUri);
                    decrementActive();
                }
            } else if ("com.mivorio.dev452380.app450696.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    final String message = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.ERROR_MESSAGE");
                    // A non-empty message is forwarded with its URI. Otherwise the generic error
                    // is sent.
                    if (message != null && message.length() > 0) {
                        final Intent sendIntent = new Intent();
                        sendIntent.setAction("com.mivorio.dev452380.app450696.AudioCache.broadcast.ERROR");
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sendIntent.putExtra("com.mivorio.dev452380.app450696.extra.ERROR_MESSAGE", message);
                        sendIntent.putExtra("com.mivorio.dev452380.app450696.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(sendIntent);
                    } else {
                        sendError();
                    }
                }
                if (isDownloading(fromUri)) {
                    removeDownloading(fromUri);
                    decrementActive();
                }
            }
        }

    }

    /**
     * Handles the updater's results for downloads recorded into another cache. Only URIs this
     * service tracked lower activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev452380.app450696.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev452380.app450696.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev452380.app450696.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Either way listeners get DOWNLOADED. Only a tracked URI is removed from the
                    // tracked set and lowers the count.
                    if (isDownloading(uri)) {
                        removeDownloading(uri);
                        sendDownloaded(uri, path);

                        decrementActive();
                    } else {
                        sendDownloaded(uri, path);
                    }
                }
            } else if ("com.mivorio.dev452380.app450696.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isDownloading(uri)) {
                        removeDownloading(uri);
                        decrementActive();
                    }
                }
            } else if ("com.mivorio.dev452380.app450696.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isDownloading(uri)) {
                        removeDownloading(uri);
                        decrementActive();
                    }
                }
            }
        }

    }

    /**
     * Acts only on broadcasts for the file being saved. Every outcome clears savingFilename, so
     * the next save can start, and then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev452380.app450696.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Uses the time the save started, not now (see savingTime).
                    lastSaveTime = savingTime;

                    final Intent sendIntent = new Intent();
                    sendIntent.setAction("com.mivorio.dev452380.app450696.AudioCache.broadcast.SAVED");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.mivorio.dev452380.app450696.extra.FILENAME", filename);

                    localBroadcastManager.sendBroadcast(sendIntent);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev452380.app450696.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save is reported as CANCELLED with the name of the file that was
                    // being saved.
                    sendLoadCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev452380.app450696.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    sendError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Loader results are handled in two modes. MERGE_AND_DELETE loads come from loadCache. Plain
     * loads come from startLoader and switchCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev452380.app450696.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev452380.app450696.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Nothing is broadcast when the loaded map is missing from the registry or
                        // is the current file.
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        // Stamped so the merged result counts as unsaved.
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev452380.app450696.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    sendLoadCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev452380.app450696.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev452380.app450696.extra.MERGE_AND_DELETE", false);
                // A missing merge source is flagged so that loadCache never requests it again.
                // Nothing is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        sendError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev452380.app450696.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev452380.app450696.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev452380.app450696.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge source are dropped. Only errors for the tracked
                // plain load are reported.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        sendError();
                        loadingFilename = "";
                    }
                }
            }
        }

    }
}
