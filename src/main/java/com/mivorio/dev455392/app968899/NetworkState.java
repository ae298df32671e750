/*
 * Keeps one ConnectivityManager in a static field and answers connectivity queries from it;
 * watch() must run first, or isAvailable always answers false.
 */
package com.mivorio.dev455392.app968899;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the device is connected to a network, as its ConnectivityManager tells. */
final class NetworkState {
    private static volatile ConnectivityManager connectivity;

    private NetworkState() {
    }

    /** Makes isAvailable answer from this context's connectivity service. */
    static void watch(Context context) {
        // Taken from the application context, so the stored manager does not hold on to the
        // calling activity.
        connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isAvailable() {
        ConnectivityManager manager = connectivity;
        // No active network, or one that is not connected, also counts as unavailable.
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
