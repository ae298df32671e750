/*
 * Receives the tags that a TrackInfoTask read from an Audio528374 file track, using its cached
 * file when there is one. It shows them in the track info dialog, with the track's description
 * under them.
 */
package com.mivorio.dev455392.app968899;

final class Audio528374TrackInfoListener implements TrackInfoListener {
    final Audio528374 outer;
    final AudioItem track;

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The running tags task and its timeout are stopped before the fields are filled, so they
        // cannot overwrite them.
        outer.removeDialog(AudioScreen.GETTING_TRACK_INFO_DIALOG);
        Audio528374.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = track.title;
        // A null result still opens the dialog, with artist, album and year blank.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        // The fields are filled before updateTrackInfoFields and showDialog so that the dialog
        // shows them. Online metadata starts only after that.
        Audio528374.updateTrackInfoFields(outer);
        outer.showingTrackInfo = true;
        // For a file track this call does nothing, since startOnlineMetadata only starts a task
        // for items of type stream.
        outer.startOnlineMetadata();
        outer.showDialog(AudioScreen.TRACK_INFO_DIALOG);
    }

    Audio528374TrackInfoListener(Audio528374 audio528374, AudioItem audioItem) {
        outer = audio528374;
        track = audioItem;
    }
}
