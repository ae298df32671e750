/*
 * Finds which theme resource an activity runs with, so code can apply or compare it.
 */
package com.mivorio.dev455392.app968899;

import android.app.Activity;
import android.content.pm.PackageManager;

final class ThemeHelper {
    private ThemeHelper() {
    }

    /** The theme that the manifest gives the activity, or the application's theme. */
    static int getThemeId(Activity activity) {
        try {
            // getThemeResource already falls back to the application theme when the activity
            // declares none.
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            // Reached only when the package manager does not know the activity's component.
            return activity.getApplicationInfo().theme;
        }
    }
}
