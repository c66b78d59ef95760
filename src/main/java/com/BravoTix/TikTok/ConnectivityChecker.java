/*
 * Answers whether an active network is connected, using an application context that has to be set
 * first.
 */
package com.BravoTix.TikTok;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online. Static, so any part of the app can ask; AudioCacheService
 * hands it the application context when it is created.
 */
public final class ConnectivityChecker {
    /**
     * Static for the life of the process; callers hand in the application context.
     */
    private static Context context;

    private ConnectivityChecker() {
    }

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    /**
     * False until a context has been handed in, as nothing can be asked then.
     */
    public static boolean isConnected() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a lack of any active network both count as offline.
        NetworkInfo network = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
