/*
 * Gives access to the system download manager and reports whether the active network uses a
 * mobile, Wi-Fi or, from API 23, VPN transport.
 */
package com.talvovo.devotion.util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

import com.talvovo.devotion.App;

/**
 * This class implements network-related utilities.
 */
public class NetworkUtils {

    public static DownloadManager getDownloadManager() {
        return (DownloadManager) App.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public static boolean isNetworkAvailable() {
        // Check if the Internet Device Connection and Connection Settings are turned on or off.
        ConnectivityManager cm = (ConnectivityManager)App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //noinspection ConstantConditions
            NetworkCapabilities cap = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (cap == null)
                return false;

            return cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    cap.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } else {
            //noinspection ConstantConditions,deprecation
            if (cm.getActiveNetworkInfo() == null) {
                return false;
            }
            //noinspection ConstantConditions,deprecation
            int netType = cm.getActiveNetworkInfo().getType();
            //noinspection ConstantConditions,deprecation
            return cm.getActiveNetworkInfo().isConnected() && cm.getActiveNetworkInfo().isAvailable()
                    && (
                    netType == ConnectivityManager.TYPE_MOBILE ||
                            netType == ConnectivityManager.TYPE_WIFI
            );
        }
    }
}
