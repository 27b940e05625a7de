/*
 * Answers whether the active network is connected, and whether it is Wi-Fi, by asking
 * ConnectivityManager through a static context.
 */
package com.wellevex.judikacintakarenacinta;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks for callers that hold no Context; AudioCacheService hands in the application
 * context when it is created.
 */
public final class NetworkState {
    /**
     * Must be set before either check is called, since both methods call getSystemService on it.
     */
    static Context context;

    public static boolean isOnline() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A connected mobile network gives true from isOnline but false here.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
