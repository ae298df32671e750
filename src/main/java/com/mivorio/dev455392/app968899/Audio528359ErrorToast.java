package com.mivorio.dev455392.app968899;

import android.widget.Toast;

final class Audio528359ErrorToast implements Runnable {
 final  Audio528359 owner;
 Audio528359ErrorToast(final  Audio528359 owner)
 {
  this.owner = owner;
 }
 @Override
 public final  void run()
 {
  // The getting-track-info dialog is removed before the toast so the two are not both on screen.
  owner.removeDialog(AudioScreen.GETTING_TRACK_INFO_DIALOG);
  Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }
}
