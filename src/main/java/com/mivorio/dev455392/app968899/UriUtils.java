/*
 * Sorts links into app screens, web pages and tel: numbers, and makes short display names for
 * them. Each method reads only the parsed Uri or string it is given.
 */
package com.mivorio.dev455392.app968899;

import android.net.Uri;
import android.webkit.URLUtil;

final class UriUtils {
    /** The scheme of links that open the app's own screens, such as mivorio://Audio528359. */
    static final String APP_SCHEME = "mivorio";

    private UriUtils() {
    }

    static boolean isAppUri(Uri uri) {
        return APP_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /** http, https and the app's own asset pages are loaded by the WebView. */
    static boolean isWebUrl(Uri uri) {
        String url = uri.toString();
        return URLUtil.isNetworkUrl(url) || URLUtil.isAssetUrl(url);
    }

    /** The number of a tel: link. */
    static String getPhoneNumber(Uri uri) {
        return uri.getSchemeSpecificPart();
    }

    /** The host of a link, or the rest of it after the scheme when it has none. */
    static String getDisplayName(Uri uri) {
        String host = uri.getHost();
        if (host != null && host.length() > 0) return host;
        String part = uri.getSchemeSpecificPart();
        return part != null ? part : uri.toString();
    }

    /** A host name as users know it, without its "www." prefix. */
    static String format(String name) {
        return name.startsWith("www.") ? name.substring(4) : name;
    }
}
