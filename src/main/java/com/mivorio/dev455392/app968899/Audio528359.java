/*
 * Ties AudioScreen's shared flow to one playlist. The playlist's state lives in
 * Audio528359_PlaylistManager, and this screen supplies what the shared code asks for: the base
 * playlist, the resource arrays, the title and the track info helpers. Its playlist file is
 * Audio528359.playlist and its cache file is Audio528359.cache.
 */
package com.mivorio.dev455392.app968899;

import android.content.Intent;

/** Audio screen 528359: the Morning Mix playlist. */
public class Audio528359 extends AudioScreen {
    @Override
    Intent createLoadIntent(String filename) {
        return Audio528359_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio528359_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio528359_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist createBasePlaylist() {
        Playlist playlist = new Playlist(getString(R.string.Audio528359_playlist_id), getString(R.string.Audio528359_playlist_title));
        // The placeholder goes into imageUrl, the same field getImageUrl reads, so show() loads it
        // for the base playlist.
        playlist.imageUrl = getPlaceholderImageUrl();
        return playlist;
    }

    @Override
    String getImageUrl(Playlist playlist) {
        return playlist.imageUrl;
    }

    @Override
    int[] getTrackArrays() {
        // Order matters: AudioScreen sends index 0 as files, 1 as titles, 2 as descriptions and 3
        // as track types with EXPAND.
        return new int[]{R.array.Audio528359_files, R.array.Audio528359_titles, R.array.Audio528359_descriptions, R.array.Audio528359_track_types};
    }

    @Override
    int getTitleId() {
        return R.string.Audio528359_activity_title;
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio528359TrackInfoListener(this, item);
    }

    @Override
    Runnable createShowDialogTask(AudioItem item) {
        return new Audio528359ShowDialogTask(this, item);
    }

    @Override
    MetadataTask.LoadListener createMetadataListener(AudioItem item) {
        return new Audio528359MetadataListener(this, item);
    }

    @Override
    Runnable createErrorToast() {
        return new Audio528359ErrorToast(this);
    }
}
