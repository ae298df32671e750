/*
 * Timeout task for an Audio528368 track info request. AudioScreen posts it 15 s after asking and
 * removes it once the tags or the stream dialog are shown.
 */
package com.mivorio.dev455392.app968899;

import android.widget.Toast;

final class Audio528368ErrorToast implements Runnable {
    final Audio528368 activity;

    Audio528368ErrorToast(Audio528368 audio528368) {
        this.activity = audio528368;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(AudioScreen.GETTING_TRACK_INFO_DIALOG);
        // Dismisses the getting-track-info dialog first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
