/*
 * Keeps an in-memory map of audio files keyed by source URL, saves it to and loads it from named
 * cache files, and starts downloads into it, all through other services started with intents.
 * Requests arrive as start commands or as direct calls from bound clients. Results come back as
 * local broadcasts, which four inner receivers turn into map updates, pending-set and counter
 * changes, and AudioCache.* broadcasts of their own. The static registry hands maps to and from
 * the saver and loader by file name. currentFilename, savingFilename, loadingFilename and
 * queuedFilename order those operations, and lastChangeTime against lastSaveTime decides whether a
 * save is due. A foreground download notification stays up while activeDownloads is above zero.
 */
package com.mivorio.dev455392.app968899;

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
 * Works both as a started service, through onStartCommand actions, and as a bound one that exposes
 * AudioCacheApi. Its fields are only touched from the main thread's callbacks and receivers; the
 * one exception is the static registry.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Assigned in onCreate and used for every registration and every outgoing broadcast, so no
     * broadcast method may run before onCreate.
     */
    LocalBroadcastManager localBroadcast;
    /**
     * Static registry of maps by cache file name, created on first registration. Being static, it
     * outlives any one service instance, and entries are replaced or removed only through
     * registerCache or the merge-and-delete path.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    // ======================================================================
    // ------ Override Methods
    // ======================================================================
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind call builds a fresh binder around this same instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // ---- Initialize here -----
        localBroadcast = LocalBroadcastManager.getInstance(this);
        NetworkState.watch(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one in
        // getNotificationBuilder. Low importance with no lights, vibration, badge or lock-screen
        // display keeps the repeated progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer normally leaves a map here. A new one is made only if the field is
        // null or holds the EMPTY sentinel.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        // The field initializer attaches only the delete listener, so status changes start
        // reaching statusListener from this point.
        cache.statusListener = statusListener;
        // Each receiver is registered at most once and nulled again in onDestroy. Every filter
        // carries CATEGORY_DEFAULT, so only broadcasts that include that category are delivered.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev455392.app968899.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev455392.app968899.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev455392.app968899.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev455392.app968899.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app968899.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcast.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev455392.app968899.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev455392.app968899.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app968899.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // An empty string means no save is in progress. startSaving compares against it
                // with equals, so it must not be left holding a finished name.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev455392.app968899.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev455392.app968899.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev455392.app968899.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app968899.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                // An empty string means no load is in progress. startLoader refuses a name equal
                // to this field.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev455392.app968899.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev455392.app968899.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app968899.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) localBroadcast.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers go first, and savingFilename is reset before the final saveIfChanged. That save
     * therefore starts even if one was running, and its SAVED broadcast is not handled by this
     * instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            // Release receiver object
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            // Release receiver object
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            // Release receiver object
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            // Release receiver object
            updaterReceiver = null;
        }
        // ---- Shutdown here -----
        saveIfChanged();
        // A map placed in the static registry by startSaving can outlive this service, so its
        // listeners are detached and it stops calling back into this instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action string decides the branch. START and SET_ITEM do nothing here beyond the
        // start itself, which creates the service and runs onCreate if it was not running.
        String intentAction = intent.getAction();
        if (intentAction.equals("com.mivorio.dev455392.app968899.AudioCache.action.START")) {
        } else if (intentAction.equals("com.mivorio.dev455392.app968899.AudioCache.action.SAVE_CACHE")) {
            // Save current cache
            String filename = intent.getStringExtra("com.mivorio.dev455392.app968899.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the current file. If both are empty,
            // startSaving later returns without doing anything.
            if ((filename == null || filename.length() == 0) &&
                currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Without ONLY_IF_CHANGED the extra defaults to false and the save always starts. With
            // it, the save starts only if a change was recorded after the last completed save.
            if (!intent.getBooleanExtra("com.mivorio.dev455392.app968899.extra.ONLY_IF_CHANGED", false)
                    || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (intentAction.equals("com.mivorio.dev455392.app968899.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev455392.app968899.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // startLoader ignores an empty name and a name that is already loading, so repeating
            // this command while a load runs has no effect.
            startLoader(filename);
        } else if (intentAction.equals("com.mivorio.dev455392.app968899.AudioCache.action.SET_ITEM")) {
        } else if (intentAction.equals("com.mivorio.dev455392.app968899.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false, and a missing AUTOPLAY_INTENT arrives as
            // null. download handles null for both the URL and the intent.
            download(intent.getStringExtra("com.mivorio.dev455392.app968899.extra.FROM_URI"),
                     intent.getBooleanExtra("com.mivorio.dev455392.app968899.extra.OVERWRITE", false),
                     intent.getBooleanExtra("com.mivorio.dev455392.app968899.extra.AUTOPLAY", false),
                     (PendingIntent) intent.getParcelableExtra("com.mivorio.dev455392.app968899.extra.AUTOPLAY_INTENT"));
        } else if (intentAction.equals("com.mivorio.dev455392.app968899.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev455392.app968899.extra.FROM_URI"));
        }
        // If the process is killed, the system does not restart the service until a new start
        // command arrives.
        return START_NOT_STICKY;
    }

    // ======================================================================
    // ------ AudioCacheApi implementation
    // ======================================================================
    /**
     *  Registers a cache map with the service under the given file name, or removes the
     *  registration if the map is null.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // A null or empty name is ignored. A null map removes the name's entry, and a non-null one
        // replaces any map already stored under that name.
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if (cacheMaps == null) return;
        if (cache != null) cacheMaps.put(filename, cache);
        else cacheMaps.remove(filename);
    }

    /** Returns a registered cache map or null if it doesn't exist */
    public static AudioCacheMap getCache(String filename) {
        // Returns null when the name is empty, when nothing has been registered yet, or when the
        // name has no entry.
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) map = cacheMaps.get(filename);
        }
        return map;
    }

    /** Called by AudioCacheMap when an entry is deleted from the cache */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onDeleteResult(String key, String toPath, boolean success) {
            if (success) broadcastDeleted(key, toPath);
            else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * The map that every lookup and download works on. It is swapped by setCurrentCache and by the
     * merge-and-delete load, and it is null after onDestroy, which is why the API methods test it.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    private AudioCacheApi.CacheStatusListener externalListener;
    /** Called by AudioCacheMap when an entry's status changes */
    private AudioCacheApi.CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            // Send status change broadcast
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev455392.app968899.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev455392.app968899.extra.STATUS", state.name());
                broadcast.putExtra("com.mivorio.dev455392.app968899.extra.FILE", key);
            localBroadcast.sendBroadcast(broadcast);
            // Any external listener hears about the change only after the local broadcast has been
            // sent.
            if (externalListener != null) externalListener.onStatusChanged(key, state);
        }
    };

    @Override
    public final void setItemFlag(String srcUrl, boolean flag) {
        // Only sets the map's in-cache flag. No file is touched and no broadcast is sent.
        if (cache != null) cache.setInCache(srcUrl, flag);
    }

    @Override
    public final boolean download(String srcUrl) {
        // Same as the full overload with no overwrite, no autoplay and no autoplay intent.
        return download(srcUrl, false, false, null);
    }

    @Override
    public final void cancelDownload(String srcUrl) {
        // A cancel is sent only for URLs in the QUEUED or DOWNLOADING state. The map state, the
        // pending set and the counter change later, when FileDownloaderReceiver handles the
        // downloader's CANCELLED broadcast.
        if (cache != null && srcUrl != null && srcUrl.length() > 0) {
            CacheItem.CacheState state = cache.getState(srcUrl);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev455392.app968899.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev455392.app968899.extra.FROM_URI", srcUrl);
                intent.putExtra("com.mivorio.dev455392.app968899.extra.TIMESTAMP", System.currentTimeMillis());
                // The current file name goes with the cancel, as it does with the original
                // download request in download.
                intent.putExtra("com.mivorio.dev455392.app968899.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(final String srcUrl) {
        // Returns false when there is no map, when the URL is empty, when NetworkState reports no
        // network, or when the URL is not flagged as cached. Otherwise it returns true even though
        // the deletion runs later and may fail.
        if (cache == null || srcUrl == null || srcUrl.length() <= 0) return false;
        if (!NetworkState.isAvailable() || !cache.isInCache(srcUrl)) return false;
        final String path = cache.getPath(srcUrl);
        // With an empty stored path nothing is changed, yet the method still returns true.
        if (path != null && path.length() > 0) {
            // Delete external file asynchronously
            File file = new File(path);
            // An existing file is deleted by FileDeleteTask, and the flag and state change only in
            // the callback on success. A file that is already gone clears the flag at once, with
            // no DELETED broadcast.
            if (file.exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            // The item stays tracked. It is marked as no longer cached and its
                            // state returns to READY, so a later download fetches it again.
                            cache.setInCache(srcUrl, false);
                            cache.setState(srcUrl, CacheItem.CacheState.READY);
                            broadcastDeleted(srcUrl, path);
                        } else {
                            broadcastErrorMessage(srcUrl, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(path);
            } else {
                // Set item flag
                cache.setInCache(srcUrl, false);
                cache.setState(srcUrl, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    @Override
    public final boolean isInCache(String srcUrl) {
        if (cache != null) return cache.isInCache(srcUrl);
        return false;
    }

    @Override
    public final CacheItem getItem(String srcUrl) {
        // Once the service is destroyed, callers get CacheItem.empty() rather than null.
        if (cache == null) return CacheItem.empty();
        return cache.getItem(srcUrl);
    }

    @Override
    public final boolean isTracked(String srcUrl) {
        if (cache != null) return cache.isTracked(srcUrl);
        return false;
    }

    @Override
    public final String getFilePath(String srcUrl) {
        // An empty string, not null, stands for "no path" once the service is destroyed.
        if (cache != null) return cache.getPath(srcUrl);
        return "";
    }

    // ======================================================================
    // ------ Class functions
    // ======================================================================
    private NotificationManager notificationManager;
    /**
     * Both fields hold wall-clock milliseconds and start at 0, so a new instance has nothing to
     * save until its first change. Changes come from status callbacks and loads; a save counts
     * once the saver reports SAVED.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * Raised in download and lowered by the downloader and updater receivers, with a floor of 0.
     * Reaching 0 triggers a save if needed and leaves foreground mode.
     */
    private int activeDownloads; // Current number of active downloads
    /**
     * URLs whose download is in flight. The set is made on first use and set back to null once
     * emptied, so null means none are pending. download returns early for any URL in it.
     */
    private Set<String> pendingDownloads;
    /**
     * The file name the current map belongs to. It is "" until a file is chosen, serves as the
     * fallback for the save and load commands, and tags each download so the receiver can tell
     * whether a result belongs to this map.
     */
    private String currentFilename = "";
    /**
     * A load waiting for the current save to finish. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and startLoader clears it once that name starts loading.
     */
    private String queuedFilename = "";
    /**
     * One builder is reused, so each progress update rebuilds the same notification under one id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;

    /* Automatically save the cache if its has changed */
    private void saveIfChanged() {
        // Saves under the current file name. With no current file, startSaving returns without
        // saving.
        if (hasChangedSinceSave()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Stores true under "notfound_" plus the name, for example "notfound_old.cache", in
     * preferences named after this class. preloadCache reads that key to skip the file; apply
     * writes it asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + filename, true);
                    ed.apply();
                }
            }
        }
    }

    /* Start asynchronously saving a cache file */
    private void startSaving(final String outputFilename, final AudioCacheMap map) {
        // Saves for the same name never overlap. A save under another name may still start, and it
        // overwrites savingFilename, so only the newest save's result is then accepted by the
        // saver receiver.
        if (outputFilename == null || outputFilename.length() <= 0) return;
        if (map == null) return;
        if (outputFilename.equals(savingFilename)) return; // Saving operation already in progress for this filename
        Intent saver = new Intent(this, AudioCacheSaver.class);
        // The saver receives only the file name, so the map is put in the registry under that name
        // before the saver starts.
        registerCache(outputFilename, map);
        saver.putExtra("com.mivorio.dev455392.app968899.extra.FILENAME", outputFilename);
        savingFilename = outputFilename;
        // From API 26 a service started this way must call startForeground soon after it starts,
        // or the system stops it.
        ContextCompat.startForegroundService(this, saver);
    }

    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(key);
    }

    final boolean isDownloadPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    private boolean hasChangedSinceSave() {
        // A strict comparison, so equal timestamps count as saved. For example, a change at 1000
        // and a save at 1500 give false.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id matches the channel made in onCreate. The notification is ongoing,
            // alerts only once, and shows no time, so progress updates do not alert again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /* Loads a cache file to be merged into the current cache, then deletes the file */
    public final void preloadCache(String filename) {
        // Loads another cache file only so it can be merged into the current map. Names flagged as
        // not found and the current file are skipped; the loaded file is then deleted and flagged,
        // so each name is merged at most once.
        if (filename.length() > 0) {
            // Check if flagged as "Not Found"
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (prefs != null) notFound = prefs.getBoolean("notfound_" + filename, false);
            }

            if (!notFound && !filename.equals(currentFilename)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev455392.app968899.extra.FILENAME", filename);
                // The loader is started without setting loadingFilename, so this runs alongside
                // any normal load. The flag comes back in the loader's broadcasts and selects the
                // merge-and-delete handling.
                intent.putExtra("com.mivorio.dev455392.app968899.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /* Switch current cache to loaded data */
    private void setCurrentCache(String filename, boolean canReuseCache) {
        // An entry already registered under the name is adopted, with this service's listeners
        // reattached. When canReuseCache is set and a different map is current,
        // loaded.merge(cache) is called before the switch.
        AudioCacheMap loaded = getCache(filename);
        if (loaded == null) {
            // Create a new cache and start loading the file
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            startLoader(filename);
        } else {
            loaded.deleteListener = deleteListener;
            loaded.statusListener = statusListener;
            if (canReuseCache && cache != null && loaded != cache) loaded.merge(cache);
            cache = loaded;
        }
        // Set in both branches, even while the load is still running, so downloads started from
        // here on are tagged with the new name.
        currentFilename = filename;
    }

    final void startLoader(String filename) {
        // The load is refused for an empty name and for the name already loading. loadingFilename
        // is cleared again by the loader receiver on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR
        // for that name.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.mivorio.dev455392.app968899.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loader);
            if (filename.equals(queuedFilename)) queuedFilename = "";
        }
    }

    /**
     * Switching from "a" to "b": the old map is registered and saved under "a", then "b" is
     * adopted from the registry or loaded into a new map, with no merge. When no file was current
     * yet, the existing entries are kept and merged into "b".
     */
    public final void changeCurrentFile(String filename) {
        if (filename.length() <= 0) return;
        if (cache != null) {
            if (filename.equals(currentFilename)) return;
            if (currentFilename == null || currentFilename.length() <= 0) {
                // No current file yet, keep the existing cache contents
                setCurrentCache(filename, true);
                return;
            }
            // Save the current cache before switching
            registerCache(currentFilename, cache);
            saveCache(currentFilename);
        }
        // Also reached when the map is null after destroy; setCurrentCache then builds a fresh map
        // or adopts a registered one.
        setCurrentCache(filename, false);
    }

    public final void setItemProgress(String srcUrl, int progress) {
        if (cache != null) cache.setProgress(srcUrl, progress);
    }

    public final void setItemState(String srcUrl, CacheItem.CacheState state) {
        if (cache != null) cache.setState(srcUrl, state);
    }

    /**
     * A generic error with an empty FILE and no ERROR_MESSAGE extra. Listeners cannot tell which
     * item failed.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev455392.app968899.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev455392.app968899.extra.FILE", "");
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * The FILE extra holds whatever identifier the caller passes. The delete paths pass a source
     * URL here.
     */
    final void broadcastErrorMessage(String file, String error) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev455392.app968899.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev455392.app968899.extra.ERROR_MESSAGE", error);
        broadcast.putExtra("com.mivorio.dev455392.app968899.extra.FILE", file);
        localBroadcast.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String srcUrl, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev455392.app968899.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev455392.app968899.extra.FROM_URI", srcUrl);
        broadcast.putExtra("com.mivorio.dev455392.app968899.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String srcUrl, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev455392.app968899.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev455392.app968899.extra.FROM_URI", srcUrl);
        broadcast.putExtra("com.mivorio.dev455392.app968899.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Returns true when the URL is already pending, when it is cached and its file exists, or when
     * a download starts. Returns false for a missing map, an empty URL or no network. A URL
     * flagged as cached whose file is missing is downloaded again.
     */
    public final boolean download(String srcUrl, boolean overwrite,
                                  boolean autoplay,
                                  PendingIntent autoplayIntent) {
        if (isDownloadPending(srcUrl)) return true;  // Already downloading
        if (cache != null && srcUrl != null && srcUrl.length() > 0) {
            // With overwrite set, the cached check is skipped and a fresh download is started even
            // when the file exists.
            if (!overwrite && cache.isInCache(srcUrl)) {
                // File is already cached, just mark it as ready
                String filePath = cache.getPath(srcUrl);
                File file = new File(filePath);
                if (file.exists()) {
                    // The item is put back to READY and ALREADY_IN_CACHE is sent in place of any
                    // download broadcast.
                    cache.setState(srcUrl, CacheItem.CacheState.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev455392.app968899.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev455392.app968899.extra.FROM_URI", srcUrl);
                    broadcast.putExtra("com.mivorio.dev455392.app968899.extra.TO_PATH", filePath);
                    localBroadcast.sendBroadcast(broadcast);
                    return true;
                }
            }
            // Download new file
            if (NetworkState.isAvailable()) {
                // Marked QUEUED before the downloader starts, so cancelDownload can already cancel
                // it.
                cache.setState(srcUrl, CacheItem.CacheState.QUEUED);
                // Create the target directory
                File folder = new File(cache.getDirectory());
                folder.mkdirs();
                // createPath makes the destination, which is stored on the item. The request then
                // reads the path back from the map, so the stored value is what the downloader
                // gets.
                String dstPath = cache.createPath(srcUrl);
                cache.setPath(srcUrl, dstPath);
                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.mivorio.dev455392.app968899.extra.FROM_URI", srcUrl);
                downloader.putExtra("com.mivorio.dev455392.app968899.extra.TO_PATH", cache.getPath(srcUrl));
                downloader.putExtra("com.mivorio.dev455392.app968899.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.mivorio.dev455392.app968899.extra.AUTOPLAY", autoplay);
                // The current file name tags the request. If the user switches files before it
                // finishes, FileDownloaderReceiver sends the result to AudioCacheUpdater for this
                // original file.
                downloader.putExtra("com.mivorio.dev455392.app968899.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloader.putExtra("com.mivorio.dev455392.app968899.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) downloader.putExtra("com.mivorio.dev455392.app968899.extra.AUTOPLAY_INTENT", autoplayIntent);
                downloader.putExtra("com.mivorio.dev455392.app968899.extra.OVERWRITE", false);
                // The downloader gets a list of MIME types it should not accept, with text/html as
                // the only entry.
                ArrayList<String> unacceptableMimes = new ArrayList<>();
                unacceptableMimes.add("text/html");
                downloader.putStringArrayListExtra("com.mivorio.dev455392.app968899.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);
                // Show the download notification
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter is raised only for a download that is started. It is lowered by
                // the finish, cancel and error handlers in the receivers.
                activeDownloads++;
                // Every download reuses one notification id. The PROGRESS handler posts under the
                // same id, so it updates this foreground notification.
                startForeground(R.id.audio_download_notification, notification);
                startService(downloader);
                // Added after the start. The DOWNLOADING broadcast adds it again, which changes
                // nothing because the set holds each URL once.
                addPendingDownload(srcUrl);
                return true;
            }
        }
        return false;
    }

    // ======================================================================
    // ------ Notification broadcast receivers
    // ======================================================================
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * "" when idle. This is the only name whose saver result is handled.
     */
    private String savingFilename; // Currently saving file name
    /**
     * "" when idle. This is the only name whose normal load result, cancel or error is handled.
     */
    private String loadingFilename; // currently loading file name

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with a file other than the current one. Only SAVED sends a DOWNLOADED broadcast;
     * CANCELLED and ERROR just release a pending entry.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app968899.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev455392.app968899.extra.KEY");
                if (key == null || key.length() <= 0) return;
                String path = intent.getStringExtra("com.mivorio.dev455392.app968899.extra.PATH");
                // Execute autoplay intent, if specified
                if (intent.getBooleanExtra("com.mivorio.dev455392.app968899.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app968899.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            // A cancelled PendingIntent throws CanceledException, which is
                            // swallowed, so nothing plays and processing continues.
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ce) {
                        }
                    }
                }
                // Finish the pending download, if any
                if (isDownloadPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    // Now that the file is saved and broadcast, stop the notification
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // A result for a download that is not pending is still announced, but the
                    // counter is left alone.
                    broadcastDownloaded(key, path);
                }
            } else if ("com.mivorio.dev455392.app968899.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev455392.app968899.extra.KEY");
                // Cancel and error results change only the pending set and the counter, and only
                // for pending keys. No broadcast goes out here.
                if (key != null && key.length() > 0 && isDownloadPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev455392.app968899.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev455392.app968899.extra.KEY");
                if (key != null && key.length() > 0 && isDownloadPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
         }
    }

    /**
     * Accepts only results whose FILENAME equals savingFilename, so results from an earlier or
     * replaced save are ignored. Each accepted outcome clears the guard and starts any queued
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app968899.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app968899.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped when the result arrives, so any change recorded before this moment
                    // counts as saved.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev455392.app968899.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev455392.app968899.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(broadcast);
                    savingFilename = "";
                    // Process any queued load request
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev455392.app968899.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app968899.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev455392.app968899.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app968899.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev455392.app968899.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev455392.app968899.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev455392.app968899.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev455392.app968899.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Handles loader results. Merge-and-delete results come from preloadCache, and normal results
     * from startLoader; the MERGE_AND_DELETE extra tells them apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app968899.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev455392.app968899.extra.FILENAME");
                if (filename == null || filename.length() <= 0) return;
                // Check if this is a "Merge and Delete" file
                if (intent.getBooleanExtra("com.mivorio.dev455392.app968899.extra.MERGE_AND_DELETE", false)) {
                    boolean success = false;
                    if (filename.length() > 0 && !filename.equals(currentFilename)) {
                        AudioCacheMap loaded = getCache(filename);
                        if (loaded != null) {
                            if (loaded != null) {
                                loaded.deleteListener = deleteListener;
                                loaded.statusListener = statusListener;
                                if (loaded != cache && cache != null) loaded.merge(cache);
                                cache = loaded;
                                registerCache(currentFilename, cache);
                            }
                            // Delete the local cache file
                            File cacheFile = getFileStreamPath(filename);
                            String cachePath = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onResult(boolean succeeded) {
                                        // Nothing to do once the file is deleted
                                    }
                                });
                                deleteTask.execute(cachePath);
                            }
                            // Mark cache as being not found, to prevent reloading attempts
                            markNotFound(AudioCacheService.this, filename);
                            // The merged map stays registered only under the current file name.
                            if (cacheMaps != null) cacheMaps.remove(filename);
                            success = true;
                        }
                    }
                    if (success) {
                        // The merged data is marked unsaved, so the next saveIfChanged writes it
                        // under the current file name.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // A normal load is applied only if its file is still the current one.
                    // Otherwise the result leaves everything unchanged.
                    if (filename.equals(currentFilename)) {
                        // canReuseCache is true. A registered map other than the current one has
                        // the current entries merged into it before it is adopted.
                        setCurrentCache(filename, true);
                        if (filename.equals(queuedFilename)) queuedFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev455392.app968899.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app968899.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev455392.app968899.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app968899.extra.FILENAME");
                // Check if this is a "Merge and Delete" file
                if (intent.getBooleanExtra("com.mivorio.dev455392.app968899.extra.MERGE_AND_DELETE", false)) {
                    // Mark as not found, in case they try to load it later
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev455392.app968899.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app968899.extra.FILENAME");
                // Check if this is a "Merge and Delete" file, we don't care if there's
                // an error there
                if (!intent.getBooleanExtra("com.mivorio.dev455392.app968899.extra.MERGE_AND_DELETE", false) &&
                    filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. A result is accepted into the current map if its request
     * carried currentFilename or if the map already tracks the URL. For a download tagged with
     * another file, the DOWNLOADED branch also forwards it to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentDownload = false;
            String downloadFilename = intent.getStringExtra("com.mivorio.dev455392.app968899.extra.AUDIO_CACHE_FILENAME");
            // A missing AUDIO_CACHE_FILENAME extra gives false. Such a result is then accepted
            // only if the map tracks the URL.
            if (downloadFilename != null && downloadFilename.equals(currentFilename)) isCurrentDownload = true;
            if ("com.mivorio.dev455392.app968899.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String srcUrl = intent.getStringExtra("com.mivorio.dev455392.app968899.extra.FROM_URI");
                if (srcUrl == null || srcUrl.length() <= 0 || !(isCurrentDownload || cache.isTracked(srcUrl))) return;
                String dstPath = intent.getStringExtra("com.mivorio.dev455392.app968899.extra.TO_PATH");
                cache.setState(srcUrl, CacheItem.CacheState.DOWNLOADING);
                // Mark download as pending if not already set
                addPendingDownload(srcUrl);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev455392.app968899.AudioCache.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev455392.app968899.extra.FROM_URI", srcUrl);
                broadcast.putExtra("com.mivorio.dev455392.app968899.extra.TO_PATH", dstPath);
                localBroadcast.sendBroadcast(broadcast);
            }
            if ("com.mivorio.dev455392.app968899.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String srcUrl = intent.getStringExtra("com.mivorio.dev455392.app968899.extra.FROM_URI");
                if (srcUrl == null || srcUrl.length() <= 0) return;
                boolean isPending = false;
                // An accepted result sets the in-cache flag and the DOWNLOADED state before
                // autoplay is sent.
                if (isCurrentDownload || cache.isTracked(srcUrl)) {
                    String dstPath = intent.getStringExtra("com.mivorio.dev455392.app968899.extra.TO_PATH");
                    cache.setInCache(srcUrl, true);
                    cache.setState(srcUrl, CacheItem.CacheState.DOWNLOADED);
                    // Execute autoplay intent, if specified
                    if (intent.getBooleanExtra("com.mivorio.dev455392.app968899.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app968899.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }
                    // Read before the URL leaves the set. A download tagged with the current file
                    // counts as pending even if the set never held it.
                    isPending = (isCurrentDownload || isDownloadPending(srcUrl));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(srcUrl);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(srcUrl, dstPath);
                    if (isPending) {
                        // Now that the file is saved and broadcast, stop the notification
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Update file in the source cache
                if (!isCurrentDownload) {
                    String dstPath = intent.getStringExtra("com.mivorio.dev455392.app968899.extra.TO_PATH");
                    if (downloadFilename != null && downloadFilename.length() > 0
                            && srcUrl != null && srcUrl.length() > 0
                            && dstPath != null && dstPath.length() > 0) {
                        Intent updater = new Intent("com.mivorio.dev455392.app968899.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        // The downloader's own extras, such as AUTOPLAY and AUTOPLAY_INTENT, are
                        // copied across first. The explicit puts after them then set the file
                        // name, key and path.
                        if (intent != null) updater.putExtras(intent.getExtras());
                        updater.putExtra("com.mivorio.dev455392.app968899.extra.AUDIO_CACHE_FILENAME", downloadFilename);
                        updater.putExtra("com.mivorio.dev455392.app968899.extra.KEY", srcUrl);
                        updater.putExtra("com.mivorio.dev455392.app968899.extra.PATH", dstPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updater);
                    }
                }
            } else if ("com.mivorio.dev455392.app968899.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String srcUrl = intent.getStringExtra("com.mivorio.dev455392.app968899.extra.FROM_URI");
                if (srcUrl == null || srcUrl.length() <= 0 || !(isCurrentDownload || cache.isTracked(srcUrl))) return;
                // Missing byte counts default to 0.
                long progressBytes = intent.getLongExtra("com.mivorio.dev455392.app968899.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.mivorio.dev455392.app968899.extra.TOTAL_BYTES", 0);
                String dstPath = intent.getStringExtra("com.mivorio.dev455392.app968899.extra.TO_PATH");
                // Shows only the last path segment, so "/data/a/song.mp3" shows "song.mp3". A
                // backslash is tried if there is no slash, and a null path shows empty text.
                String filename = "";
                if (dstPath != null) {
                    int index = dstPath.lastIndexOf('/');
                    if (index < 0) index = dstPath.lastIndexOf('\\');
                    if (index >= 0) filename = dstPath.substring(index + 1);
                    else filename = dstPath;
                }
                // A determinate bar with totalBytes as the maximum. For example, 500000 of 2000000
                // bytes draws one quarter.
                Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                // Posting under the id passed to startForeground updates the foreground
                // notification in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.mivorio.dev455392.app968899.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String srcUrl = intent.getStringExtra("com.mivorio.dev455392.app968899.extra.FROM_URI");
                if (srcUrl == null || srcUrl.length() <= 0 || !(isCurrentDownload || cache.isTracked(srcUrl))) return;
                // The item becomes CANCELLED. No broadcast goes out, and only pending or current
                // downloads lower the counter.
                cache.setState(srcUrl, CacheItem.CacheState.CANCELLED);
                boolean isPending = isCurrentDownload || isDownloadPending(srcUrl);
                if (isPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(srcUrl);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev455392.app968899.FileDownloader.broadcast.ERROR".equals(action)) {
                String srcUrl = intent.getStringExtra("com.mivorio.dev455392.app968899.extra.FROM_URI");
                if (srcUrl == null || srcUrl.length() <= 0 || !(isCurrentDownload || cache.isTracked(srcUrl))) return;
                // The item becomes ERROR, and an error broadcast always follows.
                cache.setState(srcUrl, CacheItem.CacheState.ERROR);
                String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app968899.extra.ERROR_MESSAGE");
                // A non-empty downloader message goes in the ERROR_MESSAGE extra with the URL as
                // FILE; otherwise the generic error broadcast with an empty FILE is sent.
                if (errorMessage != null && errorMessage.length() > 0) {
                    broadcastErrorMessage(srcUrl, errorMessage);
                } else {
                    broadcastError();
                }
                // The same release as for a cancel. Non-pending results of other files leave the
                // counter alone.
                boolean isPending = isCurrentDownload || isDownloadPending(srcUrl);
                if (isPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(srcUrl);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
