/*
 * Builds intents that hand links to other apps, and resolves screen names to this app's activity
 * classes by reflection.
 */
package com.mivorio.dev455392.app968899;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class IntentUtils {
    private IntentUtils() {
    }

    /** An intent for a link handed to another app; sms and smsto links open a new message. */
    static Intent createIntent(Uri uri, String defaultScheme) {
        // A link without a scheme is prefixed, e.g. "12345" with defaultScheme "tel" becomes
        // tel:12345.
        if (uri.getScheme() == null) uri = Uri.parse(defaultScheme + ":" + uri);
        String scheme = uri.getScheme();
        // SENDTO opens a new message composer for sms links; every other scheme, compared
        // case-sensitively, gets a plain VIEW.
        String action = "sms".equals(scheme) || "smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW;
        return new Intent(action, uri);
    }

    /** Opens a URL in the app that views it; throws ActivityNotFoundException when none does. */
    static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context requires a new task, or startActivity
        // throws.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Opens the app's screen that an app link names, such as mivorio://Audio528359. */
    static boolean openAppUri(Activity activity, Uri uri) {
        Class<?> screen = findActivityClass(activity, UriUtils.getDisplayName(uri));
        if (screen == null) return false;
        activity.startActivity(new Intent(activity, screen));
        return true;
    }

    /** The app's activity of that name, simple or full, or null. */
    static Class<?> findActivityClass(Context context, String name) {
        if (name == null || name.length() == 0) return null;
        // A name without a dot is taken as simple and prefixed with the package name, e.g.
        // Audio528359 becomes <package>.Audio528359.
        String className = name.indexOf('.') < 0 ? context.getPackageName() + "." + name : name;
        try {
            Class<?> found = Class.forName(className);
            // A class that exists but is not an Activity gives null, just like an unknown name, so
            // callers cannot start a non-screen class.
            return Activity.class.isAssignableFrom(found) ? found : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
