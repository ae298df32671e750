/*
 * A foreground IntentService that writes one registered map per request. It never reads the file,
 * so a name that AudioCacheService holds no map for ends as ERROR, and the file is left unchanged.
 */
package com.mivorio.dev455392.app968899;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file's name to that file:
 * SAVED, CANCELLED or ERROR, with the request's FILENAME.
 */
public class AudioCacheSaver extends AudioCacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result;
        if (map == null) {
            result = "ERROR";
        } else {
            try {
                // saveMap gives CANCELLED without writing if the service was destroyed before this
                // point.
                result = saveMap(filename, map);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        broadcast(result, intent);
    }
}
