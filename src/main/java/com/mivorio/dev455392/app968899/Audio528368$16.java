package com.mivorio.dev455392.app968899;

/**
 * Forwards the metadata loaded for one item to the activity.
 */
final class Audio528368$16 implements MetadataTask.LoadListener {
    final Audio528368 activity;
    final AudioItem item;

    Audio528368$16(Audio528368 audio528368, AudioItem audioItem) {
        this.activity = audio528368;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        Audio528368.onTrackMetadataLoaded(this.activity, this.item, trackMetadata);
    }

    /**
     * Codes -3 and -1 store the message as the activity's metadata error. All other codes are
     * ignored.
     */
    @Override
    public final void onMetadataError(String str, int i) {
        switch (i) {
            case -3:
            case -1:
                this.activity.metadataError = str;
                break;
            default:
                break;
        }
    }
}
