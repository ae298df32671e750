package com.mivorio.dev455392.app968899;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this app: no ad is loaded or shown, and the
 * ad layout stays empty and hidden.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadAd(Activity activity, LinearLayout layout, AdConstants.Placement placement) {
        if (layout != null) layout.setVisibility(View.GONE);
    }
}
