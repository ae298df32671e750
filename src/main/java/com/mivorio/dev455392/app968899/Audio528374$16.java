package com.mivorio.dev455392.app968899;

final class Audio528374$16 implements MetadataTask.LoadListener {
    final Audio528374 outer;
    final AudioItem track;

    @Override
    public final void onMetadataLoaded(TrackMetadata meta) {
       outer.showTrackInfo(track, meta);
    }

    @Override
    public final void onMetadataError(String err, int extra) {
        // err is kept in lastBadHtml only for error codes -3 and -1. Other errors are ignored.
        if (extra == -3 || extra == -1) {
            outer.lastBadHtml = err;
        }
    }

    Audio528374$16(Audio528374 audio528374, AudioItem audioItem) {
        outer = audio528374;
        track = audioItem;
    }
}
