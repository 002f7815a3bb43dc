/*
 * Answers connectivity questions from a stored application context. init must run first, as
 * FrasesDeLluviaApplication does, because every query reads that context.
 */
package com.galbetra.FrasesDeLluvia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network state for code that has no Context: the application hands it its context at start. */
public final class NetworkStatus {

    private static Context context;

    private NetworkStatus() {
    }

    static void init(Context applicationContext) {
        context = applicationContext;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When there is no active network the result is null, which both checks treat as offline.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        // Only a connected Wi-Fi network counts; mobile data and every other network type give
        // false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
