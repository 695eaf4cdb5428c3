package com.dalnolia.djremixsalamtresnofullbass;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks ConnectivityManager whether a network is connected, through the application context that
 * AudioCacheService.onCreate hands it.
 */
final class ConnectivityUtil {
    private static Context context;

    static void init(Context applicationContext) {
        context = applicationContext;
    }

    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
