/*
 * Answers connectivity from a context stored in a static field. init must therefore run before
 * isConnected, or isConnected dereferences null.
 */
package com.alnedor.khaligraphjoneswimbohao;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a network connection. AudioCacheService gives it the application
 * context when it is created.
 */
public final class ConnectivityUtils {

    private static Context appContext;

    private ConnectivityUtils() {
    }

    static void init(Context context) {
        // Stores the application context, not the given service or activity, so the static field
        // never keeps a shorter-lived component alive.
        appContext = context.getApplicationContext();
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager)
                appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as not connected.
        return info != null && info.isConnected();
    }
}
