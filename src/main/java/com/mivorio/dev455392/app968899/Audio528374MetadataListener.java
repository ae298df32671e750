/*
 * Passes the result of the MetadataTask started for an Audio528374 stream track back to the
 * screen. AudioScreen.showTrackInfo uses a title only while track is still the item of the latest
 * request.
 */
package com.mivorio.dev455392.app968899;

final class Audio528374MetadataListener implements MetadataTask.LoadListener {
    final Audio528374 outer;
    final AudioItem track;

    @Override
    public final void onMetadataLoaded(TrackMetadata meta) {
       outer.showTrackInfo(track, meta);
    }

    @Override
    public final void onMetadataError(String err, int code) {
        // err is kept in lastBadHtml only for ERROR_HTTP and ERROR_HTML. Other errors are ignored.
        if (code == MetadataTask.ERROR_HTTP || code == MetadataTask.ERROR_HTML) {
            outer.lastBadHtml = err;
        }
    }

    Audio528374MetadataListener(Audio528374 audio528374, AudioItem audioItem) {
        outer = audio528374;
        track = audioItem;
    }
}
