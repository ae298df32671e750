/*
 * The operations AudioCacheService offers its bound clients, all keyed by a track's source URL.
 * AudioScreen calls isInCache and getFilePath to play or read a cached file, and calls
 * changeCurrentFile once each time it connects.
 */
package com.mivorio.dev455392.app968899;

/** What a client bound to AudioCacheService can ask of the audio cache. */
public interface AudioCacheApi {

    /** Told of each change of an entry's state. */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void setItemFlag(String srcUrl, boolean flag);

    boolean download(String srcUrl);

    void cancelDownload(String srcUrl);

    boolean deleteCachedFile(String srcUrl);

    boolean isInCache(String srcUrl);

    CacheItem getItem(String srcUrl);

    boolean isTracked(String srcUrl);

    String getFilePath(String srcUrl);

    /** Makes a cache file the current one: the cache is saved to it and loaded from it. */
    void changeCurrentFile(String filename);
}
