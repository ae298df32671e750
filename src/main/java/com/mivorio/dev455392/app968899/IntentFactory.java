package com.mivorio.dev455392.app968899;

import android.net.Uri;

/** Builds the Uris that the home page hands on to other apps. */
final class IntentFactory {
    private IntentFactory() {
    }

    /** The tel: Uri of a phone number. */
    static Uri buildUri(String phoneNumber, int code) {
        return Uri.fromParts("tel", phoneNumber, null);
    }

    /** The link itself, with its scheme in lower case. */
    static Uri buildUri(Uri uri, int code) {
        return uri.normalizeScheme();
    }

    /** A link that no branch of the page handles, in the form that another app opens. */
    static Uri convert(Uri uri) {
        return uri.normalizeScheme();
    }
}
