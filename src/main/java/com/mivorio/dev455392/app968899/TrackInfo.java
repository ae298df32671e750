/*
 * Three tag strings fixed at construction; TrackInfoTask fills missing tags with "" rather than
 * null.
 */
package com.mivorio.dev455392.app968899;

/** The tags read from a track. */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
