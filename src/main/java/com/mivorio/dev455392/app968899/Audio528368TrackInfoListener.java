/*
 * Called with the result of the TrackInfoTask that AudioScreen runs on a file track's cached copy,
 * or on its URI, for an Audio528368 screen.
 */
package com.mivorio.dev455392.app968899;

/**
 * Fills the activity's track-info fields from the loaded result, then replaces the
 * getting-track-info dialog with the track info dialog.
 */
final class Audio528368TrackInfoListener implements TrackInfoListener {
    final Audio528368 activity;
    final AudioItem item;

    Audio528368TrackInfoListener(Audio528368 audio528368, AudioItem audioItem) {
        this.activity = audio528368;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(AudioScreen.GETTING_TRACK_INFO_DIALOG);
        // trackInfoTask is cancelled and cleared, so the screen keeps no task once a result has
        // arrived.
        Audio528368.clearTrackInfoTask(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, using the item's title and path with blank tag
        // fields.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // File tracks have no stream title, so this line is blanked rather than left over from an
        // earlier stream request.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.path;
        // updateTrackInfoFields writes into the dialog view only if it was inflated earlier.
        // showDialog fills the fields again through onCreateDialog or onPrepareDialog.
        Audio528368.updateTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        // Cancelled so the timeout cannot fire after the info has arrived.
        Audio528368.cancelTrackInfoTimeout(this.activity);
        this.activity.showDialog(AudioScreen.TRACK_INFO_DIALOG);
    }
}
