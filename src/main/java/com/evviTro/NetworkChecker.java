package com.evviTro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state queries for downloads and the offline cache.
 */
public final class NetworkChecker {
    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) AudioApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * True when some network is connected.
     */
    public static boolean isAvailable() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected();
    }

    /**
     * Cached files are trusted while the device is online.
     */
    public static boolean isCacheAllowed() {
        return isAvailable();
    }

    /**
     * Queued downloads start only on Wi-Fi.
     */
    public static boolean isDownloadAllowed() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
