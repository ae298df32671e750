/*
 * An IntentService handles its intents one at a time on a worker thread, so each subclass's
 * onHandleIntent reads or writes one file and then calls broadcast once. Subclasses go through
 * readMap and saveMap, which use AudioCacheMap's line format. The cancelled flag, set in
 * onDestroy, lets a request that is still running end as CANCELLED instead of writing after the
 * service is gone.
 */
package com.mivorio.dev455392.app968899;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the services that read and write cache files for AudioCacheService, one request at a
 * time: each answers with a local broadcast named after the service, carrying the request's
 * extras.
 */
abstract class AudioCacheFileService extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev455392.app968899.extra.FILENAME";

    /** Set when the service is destroyed before its request is done. */
    volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /** True for the services that are started with startForegroundService. */
    private final boolean foreground;

    AudioCacheFileService(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // This runs in onCreate, before any intent is handled, because a service started with
        // startForegroundService has to enter the foreground soon after it starts.
        if (foreground) startForeground();
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /** Shows that the service works on the cache, as startForegroundService asks. */
    private void startForeground() {
        startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    AudioCacheMap readMap(String filename) throws IOException {
        // The map is made without a delete listener; it only carries entries from the file to the
        // caller.
        AudioCacheMap map = new AudioCacheMap(null);
        InputStream in = openFileInput(filename);
        try {
            map.readFrom(in);
        } finally {
            // Closed in finally, so a bad line that makes readFrom throw still releases the file.
            in.close();
        }
        return map;
    }

    /** Writes the map to the file unless the service was cancelled: SAVED or CANCELLED. */
    String saveMap(String filename, AudioCacheMap map) throws IOException {
        // Checked only once, before opening the file, so a destroy that comes during writeTo does
        // not stop the write.
        if (cancelled) return "CANCELLED";
        // MODE_PRIVATE replaces the file's contents, so afterwards the file holds exactly the
        // map's current entries.
        OutputStream out = openFileOutput(filename, MODE_PRIVATE);
        try {
            map.writeTo(out);
        } finally {
            out.close();
        }
        return "SAVED";
    }

    /** Sends SAVED, LOADED, CANCELLED... of this service with the request's extras. */
    void broadcast(String result, Intent request) {
        // For example, AudioCacheLoader with LOADED gives
        // com.mivorio.dev455392.app968899.AudioCacheLoader.broadcast.LOADED, and receivers match
        // that exact string.
        Intent broadcast = new Intent("com.mivorio.dev455392.app968899." + getClass().getSimpleName() + ".broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver tell which FILENAME, or for the updater
        // which KEY, a result belongs to.
        if (request.getExtras() != null) broadcast.putExtras(request.getExtras());
        broadcastManager.sendBroadcast(broadcast);
    }
}
