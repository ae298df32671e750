/*
 * Mutable holder for one cached track, written directly through public fields; a new item starts
 * with an empty path, not in the cache, READY and progress 0.
 */
package com.mivorio.dev455392.app968899;

/** One track of the audio cache: where its file goes, whether it is there, and its download. */
public class CacheItem {

    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public boolean inCache;
    public CacheState state = CacheState.READY;
    public int progress;

    /** An item of no track: no path, not in the cache. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
