/*
 * Unchanging data of one track. AudioScreen shows its title and description, uses its path to play
 * it and as the cache key, and treats the type stream differently when asked for track info.
 */
package com.mivorio.dev455392.app968899;

/** A track of a playlist. */
public class AudioItem {
    public final String title;
    /** The track's URI. */
    public final String path;
    public final String description;
    /** From the track types array: "file" or "stream". */
    public final String type;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
