/*
 * Converts dp to pixels and reports screen size and status bar height from application resources
 * and the default display.
 */
package com.talvovo.devotion.util;

import android.content.res.Resources;
import android.graphics.Point;

import com.talvovo.devotion.App;

public class ScreenUtils {

  public static int dpToPx(float dp) {
    // Scales by densityDpi over the 160 baseline and truncates, so 16dp at 480dpi gives 48px and
    // 1.5dp at 240dpi gives 2px.
    return (int) (dp * (App.getInstance().getResources().getDisplayMetrics().densityDpi / 160f));
  }

  public static int getScreenHeight() {
    return getScreenSize().y;
  }

  public static Point getScreenSize() {
    Point point = new Point();
    DisplayUtils.getDefaultDisplay().getSize(point);
    return point;
  }

  public static int getStatusBarHeight() {
    Resources resources = App.getInstance().getResources();
    int height = 0;
    // The system dimension is looked up by name; if it isn't found the id is 0 and the height
    // stays 0.
    int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      height = resources.getDimensionPixelSize(resourceId);
    }
    return height;
  }
}
