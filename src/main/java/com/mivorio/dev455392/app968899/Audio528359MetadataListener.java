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
  // Only ERROR_HTTP and ERROR_HTML keep the returned html in lastBadHtml; other codes are ignored.
  switch(code) {
  case MetadataTask.ERROR_HTTP:
  case MetadataTask.ERROR_HTML:
   owner.lastBadHtml = html;
   break;
  }
 }
}
