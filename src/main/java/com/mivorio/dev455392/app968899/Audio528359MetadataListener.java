package com.mivorio.dev455392.app968899;

/**
 * Forwards metadata results for one item to its owner.
 */
final class Audio528359MetadataListener implements MetadataTask.LoadListener {
 final  Audio528359 owner;
 final  AudioItem item;
 Audio528359MetadataListener(final  Audio528359 owner, final  AudioItem item)
 {
  this.owner = owner;
  this.item = item;
 }
 @Override
 public final  void onMetadataLoaded(final  TrackMetadata metadata) {
  owner.showTrackInfo(item, metadata);
 }
 @Override
 public final  void onMetadataError(final  String html, final  int code)
 {
  // Only codes -3 and -1 keep the returned html in lastBadHtml. Any other code is ignored.
  switch(code) {
  case -3:
  case -1:
   owner.lastBadHtml = html;
   break;
  }
 }
}
