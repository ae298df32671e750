/*
 * Fits AudioScreen to Audio528374_PlaylistManager's playlist. Its track info helpers end the
 * pending request through prepareTrackInfoDialog, put the track's description in the dialog and
 * call startOnlineMetadata.
 */
package com.mivorio.dev455392.app968899;

import android.content.Intent;

/** Audio screen 528374: the Podcasts playlist. */
public class Audio528374 extends AudioScreen {
    @Override
    Intent createLoadIntent(String filename) {
        // The returned intent has to name a component and have an action ending in action.LOAD,
        // because AudioScreen derives the manager and the broadcast prefix from it.
        return Audio528374_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio528374_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio528374_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist createBasePlaylist() {
        Playlist playlist = new Playlist(getString(R.string.Audio528374_playlist_id), getString(R.string.Audio528374_playlist_title));
        // coverArt both stores the placeholder and is what getImageUrl reads.
        playlist.coverArt = getPlaceholderImageUrl();
        return playlist;
    }

    @Override
    String getImageUrl(Playlist playlist) {
        return playlist.coverArt;
    }

    @Override
    int[] getTrackArrays() {
        return new int[]{R.array.Audio528374_files, R.array.Audio528374_titles, R.array.Audio528374_descriptions, R.array.Audio528374_track_types};
    }

    @Override
    int getTitleId() {
        return R.string.Audio528374_activity_title;
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio528374TrackInfoListener(this, item);
    }

    @Override
    Runnable createShowDialogTask(AudioItem item) {
        return new Audio528374ShowDialogTask(this, item);
    }

    @Override
    MetadataTask.LoadListener createMetadataListener(AudioItem item) {
        return new Audio528374MetadataListener(this, item);
    }

    @Override
    Runnable createErrorToast() {
        return new Audio528374ErrorToast(this);
    }
}
