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
}
