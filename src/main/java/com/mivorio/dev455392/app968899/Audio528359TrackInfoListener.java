/*
 * Turns a TrackInfo result into the owner's track-info dialog: it drops the progress dialog, fills
 * the owner's fields from the item and, when present, the result's artist, album and year, then
 * shows the dialog. Unlike the show-dialog task, prepareTrackInfoDialog runs here after the fields
 * are updated.
 */
package com.mivorio.dev455392.app968899;

final class Audio528359TrackInfoListener implements TrackInfoListener {
 final  Audio528359 owner;
 final  AudioItem item;
 Audio528359TrackInfoListener(final  Audio528359 owner, final  AudioItem item)
 {
  this.owner = owner;
  this.item = item;
 }
 @Override
 public final  void onTrackInfo(final  TrackInfo trackInfo)
 {
  owner.removeDialog(AudioScreen.GETTING_TRACK_INFO_DIALOG);
  Audio528359.resetTrackInfoViews(owner);
  owner.trackInfoTitle = item.title;
  // A null result still produces the dialog, with the item's title and description and empty
  // artist, album and year.
  if (trackInfo != null) {
   owner.trackInfoArtist = trackInfo.artist;
   owner.trackInfoAlbum = trackInfo.album;
   owner.trackInfoYear = trackInfo.year;
  } else {
   owner.trackInfoArtist = "";
   owner.trackInfoAlbum = "";
   owner.trackInfoYear = "";
  }
  owner.trackInfoShoutcast = "";
  owner.trackInfoDescription = item.description;
  Audio528359.updateTrackInfoFields(owner);
  owner.showingTrackInfo = true;
  Audio528359.prepareTrackInfoDialog(owner);
  owner.showDialog(AudioScreen.TRACK_INFO_DIALOG);
 }
}
