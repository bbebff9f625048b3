/*
 * Asks ConnectivityManager whether the active network is connected.
 */
package com.gartara.gartara;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

public class TelephonyInfo {

    // whether a network connection is up
    public static boolean hasConnection(@NonNull Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when no network is active, which counts as no connection.
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
