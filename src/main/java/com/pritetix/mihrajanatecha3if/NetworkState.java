package com.pritetix.mihrajanatecha3if;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The device's connectivity, read through the application context. */
public final class NetworkState {

    private NetworkState() {
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) AndromoApplication.getContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
    }

    /** A network is connected. */
    public static boolean isAvailable() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The connected network is Wi-Fi. */
    public static boolean isWifiAvailable() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** The connected network is unmetered, the kind the cache downloads over. */
    public static boolean isCacheWifiOnly() {
        return isAvailable() && !connectivity().isActiveNetworkMetered();
    }
}
