/*
 * Replaces the getting-track-info dialog with the track-info dialog on the owner, filling only the
 * title and description from the item and blanking artist, album, year and shoutcast. Field values
 * are written before updateTrackInfoFields, and showingTrackInfo is set before showDialog, which
 * runs last.
 */
package com.mivorio.dev455392.app968899;

final class Audio528365ShowDialogTask implements Runnable {
 final  Audio528365 owner;
 final  AudioItem item;
 Audio528365ShowDialogTask(final  Audio528365 owner, final  AudioItem item)
 {
  this.owner = owner;
  this.item = item;
 }
 @Override
 public final  void run()
 {
  owner.removeDialog(AudioScreen.GETTING_TRACK_INFO_DIALOG);
  Audio528365.resetTrackInfoViews(owner);
  /* note, most of this is identical to Audio528365TrackInfoListener.onTrackInfo() */
  Audio528365.prepareTrackInfoDialog(owner);
  owner.trackInfoTitle = item.title;
  // The item carries no artist, album or year, so empty strings replace any values left from an
  // earlier track.
  owner.trackInfoArtist = "";
  owner.trackInfoAlbum = "";
  owner.trackInfoYear = "";
  owner.trackInfoShoutcast = "";
  owner.trackInfoDescription = item.description;
  Audio528365.updateTrackInfoFields(owner);
  owner.showingTrackInfo = true;
  owner.showDialog(AudioScreen.TRACK_INFO_DIALOG);
 }
}
