package com.valnetra.dizi.hercai;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * What the device's network allows.
 */
final class NetworkUtils {
    private NetworkUtils() {
    }

    /** Whether a network is connected. */
    static boolean isAvailable(Context context) {
        NetworkInfo info = connectivity(context).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Whether downloads may run unasked: a connected network that is not metered. */
    static boolean canDownload(Context context) {
        return isAvailable(context) && !connectivity(context).isActiveNetworkMetered();
    }

    private static ConnectivityManager connectivity(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
