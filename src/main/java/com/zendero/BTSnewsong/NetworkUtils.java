/*
 * Reports whether the device has an active connected network, reading the application Context kept
 * by BTSnewsongApplication.
 */
package com.zendero.BTSnewsong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {

    private NetworkUtils() {
    }

    // Whether the device has a network connection
    static boolean isConnected() {
        // BTSnewsongApplication.onCreate must have run first; before that the Context is null and
        // this line throws.
        ConnectivityManager manager = (ConnectivityManager) BTSnewsongApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity manager and no active network both count as not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
