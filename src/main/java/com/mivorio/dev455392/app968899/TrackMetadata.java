/*
 * One immutable field, set in the constructor and never changed.
 */
package com.mivorio.dev455392.app968899;

/** What a stream's server tells of what it plays now. */
public class TrackMetadata {
    /** The stream's current title (ICY StreamTitle). */
    public final String title;

    public TrackMetadata(String title) {
        this.title = title;
    }
}
