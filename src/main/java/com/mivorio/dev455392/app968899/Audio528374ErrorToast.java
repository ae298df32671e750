/*
 * Timeout task of Audio528374's track info requests. AudioScreen posts it on its handler 15 s
 * after a request and removes it once the tags or the stream dialog are shown.
 */
package com.mivorio.dev455392.app968899;

import android.widget.Toast;

final class Audio528374ErrorToast implements Runnable {
    final Audio528374 outer;

    @Override
    public final void run() {
        // Dismisses the getting-track-info dialog before the toast, so no dialog is left open on
        // failure.
        outer.removeDialog(AudioScreen.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

        Audio528374ErrorToast(Audio528374 audio528374) {
            outer = audio528374;
        }
}
