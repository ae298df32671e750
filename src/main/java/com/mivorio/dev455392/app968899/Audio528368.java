/*
 * Plugs Audio528368_PlaylistManager and this screen's resources into AudioScreen. The four helper
 * factories return the Audio528368 classes that fill and show the track info dialog, and those
 * classes put the track's path in the description line.
 */
package com.mivorio.dev455392.app968899;

import android.content.Intent;

/** Audio screen 528368: the Evening Jazz playlist. */
public class Audio528368 extends AudioScreen {
    @Override
    Intent createLoadIntent(String filename) {
        return Audio528368_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio528368_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        // The shared code stores the base playlist here before asking the manager to expand it.
        Audio528368_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist createBasePlaylist() {
        Playlist playlist = new Playlist(getString(R.string.Audio528368_playlist_id), getString(R.string.Audio528368_playlist_title));
        // imagePath holds the placeholder URI and is the same field getImageUrl returns.
        playlist.imagePath = getPlaceholderImageUrl();
        return playlist;
    }

    @Override
    String getImageUrl(Playlist playlist) {
        return playlist.imagePath;
    }

    @Override
    int[] getTrackArrays() {
        // The shared code reads these ids by position, so the order files, titles, descriptions,
        // track types is required.
        return new int[]{R.array.Audio528368_files, R.array.Audio528368_titles, R.array.Audio528368_descriptions, R.array.Audio528368_track_types};
    }

    @Override
    int getTitleId() {
        return R.string.Audio528368_activity_title;
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio528368TrackInfoListener(this, item);
    }

    @Override
    Runnable createShowDialogTask(AudioItem item) {
        return new Audio528368ShowDialogTask(this, item);
    }

    @Override
    MetadataTask.LoadListener createMetadataListener(AudioItem item) {
        return new Audio528368MetadataListener(this, item);
    }

    @Override
    Runnable createErrorToast() {
        return new Audio528368ErrorToast(this);
    }
}
