/*
 * Posted by AudioScreen.requestTrackInfo for a stream track of an Audio528368 screen, in place of
 * a TrackInfoTask, since a stream has no tags to read.
 */
package com.mivorio.dev455392.app968899;

/**
 * Dismisses the getting-track-info dialog and stops the pending task and timeout. It then shows
 * the track info dialog with only the item's title and path, leaving the tag fields blank.
 */
final class Audio528368ShowDialogTask implements Runnable {
    final Audio528368 activity;
    final AudioItem item;

    Audio528368ShowDialogTask(Audio528368 audio528368, AudioItem audioItem) {
        this.activity = audio528368;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(AudioScreen.GETTING_TRACK_INFO_DIALOG);
        Audio528368.clearTrackInfoTask(this.activity);
        // Stopping the 15 s timeout here keeps the error toast from following the dialog.
        Audio528368.cancelTrackInfoTimeout(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        // The shoutcast line stays blank until the MetadataTask started next to this task reports
        // a title through showTrackInfo.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.path;
        Audio528368.updateTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(AudioScreen.TRACK_INFO_DIALOG);
    }
}
