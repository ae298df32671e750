/*
 * Connects the Workout playlist to AudioScreen. Loading and the current playlist go through
 * Audio528365_PlaylistManager, while resources and the Audio528365 helper classes fill in the
 * per-screen parts. The shared code names the files after the class, here Audio528365.playlist and
 * Audio528365.cache.
 */
package com.mivorio.dev455392.app968899;

import android.content.Intent;

/** Audio screen 528365: the Workout playlist. */
public class Audio528365 extends AudioScreen {
    @Override
    Intent createLoadIntent(String filename) {
        // AudioScreen takes this intent's component as the manager and cuts action.LOAD off its
        // action to build the EXPAND action and the broadcast names, so the action has to end with
        // action.LOAD.
        return Audio528365_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio528365_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio528365_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist createBasePlaylist() {
        Playlist playlist = new Playlist(getString(R.string.Audio528365_playlist_id), getString(R.string.Audio528365_playlist_title));
        // artworkUrl is the field getImageUrl returns, so the placeholder set here is what show()
        // loads.
        playlist.artworkUrl = getPlaceholderImageUrl();
        return playlist;
    }

    @Override
    String getImageUrl(Playlist playlist) {
        return playlist.artworkUrl;
    }

    @Override
    int[] getTrackArrays() {
        return new int[]{R.array.Audio528365_files, R.array.Audio528365_titles, R.array.Audio528365_descriptions, R.array.Audio528365_track_types};
    }

    @Override
    int getTitleId() {
        return R.string.Audio528365_activity_title;
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio528365TrackInfoListener(this, item);
    }

    @Override
    Runnable createShowDialogTask(AudioItem item) {
        return new Audio528365ShowDialogTask(this, item);
    }

    @Override
    MetadataTask.LoadListener createMetadataListener(AudioItem item) {
        return new Audio528365MetadataListener(this, item);
    }

    @Override
    Runnable createErrorToast() {
        return new Audio528365ErrorToast(this);
    }
}
