/*
 * Reads the default display and its metrics through the application's base context, and tells
 * whether the current configuration is portrait.
 */
package com.talvovo.devotion.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.talvovo.devotion.App;

public final class DisplayUtils {

  public static Display getDefaultDisplay() {
    WindowManager wm = (WindowManager) App.getInstance().getBaseContext().getSystemService(Context.WINDOW_SERVICE);
    return wm.getDefaultDisplay();
  }

  public static DisplayMetrics getDisplayMetrics() {
    DisplayMetrics metrics = new DisplayMetrics();
    getDefaultDisplay().getMetrics(metrics);
    return metrics;
  }

  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  public static boolean isPortrait() {
    // Landscape and an undefined orientation both return false.
    return App.getInstance().getBaseContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
  }
}
