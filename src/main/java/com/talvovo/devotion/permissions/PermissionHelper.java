package com.talvovo.devotion.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Helpers for runtime permission checks. Request markers are kept in the "permissions.pref"
 * preferences file.
 */
public class PermissionHelper {

    public static boolean needsRuntimePermission() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    static int getStoredCount(Context context, String permName, int defValue) {
        String cfgName = "permissions.pref";
        SharedPreferences pfs = context.getSharedPreferences(cfgName, Context.MODE_PRIVATE);
        return pfs.getInt(permName, defValue);
    }

    /**
     * Returns 1 when granted and 0 when the caller should explain and ask. 0 is also returned when
     * no Activity can be reached. Returns -1 when it is denied, no rationale is due, and
     * requestPermission has asked for it before.
     */
    public static int checkPermission(Context context, String permName) {
        if (ContextCompat.checkSelfPermission(context, permName) != PackageManager.PERMISSION_GRANTED) {
            Activity activity = findActivity(context);
            if (activity == null) return 0;

            boolean show = ActivityCompat.shouldShowRequestPermissionRationale(activity, permName);
            if (show) {
                return 0;
            } else {
                int storedCount = PermissionHelper.getStoredCount(activity, permName, -99);
                // -99 means that nothing has been stored yet: requestPermission stores a marker
                // when it asks, and until then 0 is returned; later calls with no rationale return
                // -1. Any stored value other than -99 counts.
                if (storedCount == -99) {
                    return 0; // never request yet, return to show reason
                }
                return -1; // not granted and permanently denied
            }
        }
        return 1; // "granted"
    }

    /**
     * This must use the same file name as getStoredCount, or the marker is never seen.
     */
    static void storeRequestCount(Context context, String permName, int total) {
        String cfgName = "permissions.pref";
        SharedPreferences pfs = context.getSharedPreferences(cfgName, Context.MODE_PRIVATE);
        pfs.edit().putInt(permName, total).apply();
    }

    /**
     * fromPage is passed as the request code, which comes back with the result. Returns false,
     * with nothing requested, when no Activity is reachable.
     */
    public static boolean requestPermission(Context context, String permName, int fromPage) {
        Activity activity = findActivity(context);
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, new String[]{permName}, fromPage);
            storeRequestCount(activity, permName, 1);
            return true;
        }
        return false;
    }

    /**
     * Unwraps nested ContextWrappers until an Activity is found. Gives null for null or for any
     * other kind of context.
     */
    public static Activity findActivity(Context context) {
        if (context == null) return null;
        if (context instanceof Activity) return (Activity)context;
        if (context instanceof ContextWrapper) return findActivity(((ContextWrapper)context).getBaseContext());
        return null;
    }
}
