/*
 * Reports the current orientation and screen size class from the application's configuration, so
 * results follow configuration changes.
 */
package com.talvovo.devotion.util;

import android.content.res.Configuration;

import com.talvovo.devotion.App;

public final class OrientationUtils {

  public static boolean isLandscape() {
    // An undefined orientation makes both this and isPortrait return false.
    return (App.getInstance().getResources().getConfiguration().orientation ==
        Configuration.ORIENTATION_LANDSCAPE);
  }

  public static boolean isPortrait() {
    return (App.getInstance().getResources().getConfiguration().orientation ==
        Configuration.ORIENTATION_PORTRAIT);
  }

  public static boolean isLargeScreen() {
    int screenSize = App.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    // Only the xlarge bucket passes; a screen in the large bucket returns false.
    return screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
  }
}
