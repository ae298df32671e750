/*
 * Receives the outcome of the MetadataTask that AudioScreen starts for a stream track of an
 * Audio528368 screen. A title goes to the open track info dialog, and an HTTP or HTML failure
 * message is kept on the screen.
 */
package com.mivorio.dev455392.app968899;

/**
 * Forwards the metadata loaded for one item to the activity.
 */
final class Audio528368MetadataListener implements MetadataTask.LoadListener {
    final Audio528368 activity;
    final AudioItem item;

    Audio528368MetadataListener(Audio528368 audio528368, AudioItem audioItem) {
        this.activity = audio528368;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        // showTrackInfo drops metadata for any item other than the screen's current trackInfoItem,
        // so a late answer to an older request cannot fill a newer dialog.
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    /**
     * Codes ERROR_HTTP and ERROR_HTML keep the message in lastBadHtml. All other codes are ignored.
     */
    @Override
    public final void onMetadataError(String message, int code) {
        switch (code) {
            case MetadataTask.ERROR_HTTP:
            case MetadataTask.ERROR_HTML:
                this.activity.lastBadHtml = message;
                break;
            default:
                break;
        }
    }
}
