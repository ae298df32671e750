/*
 * Records one finished download per request in a cache file. It works on the map AudioCacheService
 * has registered for that file, so the memory copy and the file stay the same, or else on the
 * file's own entries. An intent with any other action is ignored, with no broadcast.
 */
package com.mivorio.dev455392.app968899;

import android.content.Intent;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file) and saves that file: SAVED, CANCELLED or ERROR, with the
 * request's extras.
 */
public class AudioCacheUpdater extends AudioCacheFileService {
    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev455392.app968899.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.mivorio.dev455392.app968899.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev455392.app968899.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev455392.app968899.extra.PATH");
        String result;
        if (TextUtils.isEmpty(filename) || TextUtils.isEmpty(key) || TextUtils.isEmpty(path)) {
            result = "ERROR";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    try {
                        map = readMap(filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                // Path and flag are set before the state, so a statusListener on a registered map
                // that is told of DOWNLOADED already sees the path and inCache true.
                map.setPath(key, path);
                map.setInCache(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                result = saveMap(filename, map);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        broadcast(result, intent);
    }
}
