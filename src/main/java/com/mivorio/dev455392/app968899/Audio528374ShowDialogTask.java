/*
 * Stands in for a TrackInfoTask when an Audio528374 track is a stream. requestTrackInfo posts it
 * to the handler, and it swaps the waiting dialog for the track info dialog with only the title
 * and the description.
 */
package com.mivorio.dev455392.app968899;

final class Audio528374ShowDialogTask implements Runnable {
    final Audio528374 outer;
    final AudioItem track;

        Audio528374ShowDialogTask(Audio528374 audio528374, AudioItem audioItem) {
            outer = audio528374;
            track = audioItem;
        }

    @Override
        public final void run() {
            outer.removeDialog(AudioScreen.GETTING_TRACK_INFO_DIALOG);
            // prepareTrackInfoDialog cancels any tags task and the 15 s timeout, so the error
            // toast cannot follow this dialog.
            Audio528374.prepareTrackInfoDialog(outer);
            outer.trackInfoTitle = track.title;
            // Without track info, artist, album and year are blanked so the previous track's
            // values do not show.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = track.description;
            Audio528374.updateTrackInfoFields(outer);
            // When requestTrackInfo posted this task, it already started the MetadataTask.
            // startOnlineMetadata below then does nothing, because it returns while metadataTask
            // is set.
            outer.showingTrackInfo = true;
            // As in the TrackInfoListener path, online metadata starts once the fields are reset.
            outer.startOnlineMetadata();
            outer.showDialog(AudioScreen.TRACK_INFO_DIALOG);
        }
}
