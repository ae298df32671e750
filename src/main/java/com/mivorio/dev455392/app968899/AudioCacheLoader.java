/*
 * Handles one load request per intent on the IntentService worker thread. AudioCacheService can
 * see the map only through registerCache, which is called only when the service was not destroyed
 * during the read.
 */
package com.mivorio.dev455392.app968899;

import android.content.Intent;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file and registers its map with AudioCacheService under the file's name:
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends AudioCacheFileService {

    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        if (TextUtils.isEmpty(filename)) {
            result = "ERROR";
        } else {
            try {
                AudioCacheMap map = readMap(filename);
                // A destroy during the read is seen here, after readMap returns, so a cancelled
                // load registers nothing.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file is reported apart from read or format errors.
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        broadcast(result, intent);
    }
}
