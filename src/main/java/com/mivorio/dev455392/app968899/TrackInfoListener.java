/*
 * Callback that TrackInfoTask calls once per run.
 */
package com.mivorio.dev455392.app968899;

/** Answered on the main thread with a track's tags, or null when it has none. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
