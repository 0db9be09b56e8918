/*
 * Applies the stored light or dark theme to activities and reads values from the current theme.
 * Activities that implement ThemeHost are also told the background mode in effect and, for a
 * picture background, its file. For a wallpaper background, or a picture background whose file
 * exists, they get the reader variant of the theme. recreateIfThemeChanged compares the stored
 * preferences with what the activity shows and schedules a recreate when they differ.
 */
package com.talvovo.devotion.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;

import androidx.annotation.NonNull;

import com.talvovo.devotion.R;
import com.talvovo.devotion.data.settings.AppPrefs.ThemePrefs;

import java.io.File;

public final class ThemeUtils {

    public interface ThemeHost {
        String getThemeName();
        void onThemeApplied(String theme, File file);
    }

    public static int getThemeAttrResourceId(@NonNull Context context, int attributeId) {
        return resolveThemeAttr(context, attributeId).resourceId;
    }

    public static int getThemeColor(@NonNull Context context, int colorAttr) {
        // The attribute's raw data is used as a style resource, and colorAttr is then read from
        // that style, with white when it has no color.
        int themeRes = resolveThemeAttr(context, colorAttr).data;

        TypedArray ta = context.obtainStyledAttributes(themeRes, new int[]{ colorAttr });
        int color = ta.getColor(0, Color.WHITE);
        // TypedArray is a pooled object and must be recycled once read.
        ta.recycle();
        return color;
    }

    public static boolean isDarkTheme() {
        return ThemePrefs.getThemeResId() == R.style.AppTheme_Dark;
    }

    public static boolean isBlankBackground() {
        return ThemePrefs.getBackgroundMode().equals("opt_theme_background_blank");
    }

    private static boolean themeChanged(Activity act) {
        // A ThemeHost counts as changed when the stored background mode differs from the name it
        // reports. Otherwise the resource id of R.attr.themeName in the activity's theme is
        // compared with the stored theme.
        if (act instanceof ThemeHost &&
            !ThemePrefs.getBackgroundMode().equals(((ThemeHost) act).getThemeName()))
            return true;

        TypedValue typedval = resolveThemeAttr(act, R.attr.themeName);
        return ThemePrefs.getThemeResId() != typedval.resourceId;
    }

    public static TypedValue resolveThemeAttr(@NonNull Context context, int attributeId) {
        TypedValue typedval = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // resolveRefs is true, so references are followed to their final value.
        theme.resolveAttribute(attributeId, typedval, true);
        return typedval;
    }

    public static void applyTheme(Activity act) {
        act.setTheme(isDarkTheme() ? R.style.AppTheme_Dark : R.style.AppTheme_Light);
    }

    public static void applyThemeNoActionBar(@NonNull Activity act) {
        int theme = ThemePrefs.getThemeResId();
        boolean isDarkTheme = theme == R.style.AppTheme_Dark;
        int themeNoActionBar = isDarkTheme ? R.style.AppTheme_Dark_NoActionBar : R.style.AppTheme_Light_NoActionBar;
        int themeReader = isDarkTheme ? R.style.AppTheme_Dark2_NoActionBar : R.style.AppTheme_Light2_NoActionBar;
        applyThemeInternal(act, themeNoActionBar, themeReader);
    }

    /** Works differently for {@link ThemeHost} instances. */
    private static void applyThemeInternal(Activity act, int defaultThemeId, int themeWithCustomResId) {
        if (act instanceof ThemeHost) {
            ThemeHost themeHost = (ThemeHost) act;
            String theme = ThemePrefs.getBackgroundMode();

            // Wallpaper mode always takes the custom-background theme and passes no file.
            if (ThemePrefs.isBackgroundWallpaper()) {
                act.setTheme(themeWithCustomResId);
                themeHost.onThemeApplied(theme, null);
                return;
            }

            if (ThemePrefs.isBackgroundPicture()) {
                File file = ThemePrefs.getBackgroundPictureFile();
                // A picture whose file is null or missing falls through to the default theme,
                // reported with a null file.
                if (file != null && file.exists()) {
                    act.setTheme(themeWithCustomResId);
                    themeHost.onThemeApplied(theme, file);
                    return;
                }
            }

            // ThemeHosts without a usable custom background, like all other activities, end up
            // with defaultThemeId.
            themeHost.onThemeApplied(theme, null);
        }

        // Applies for all else
        act.setTheme(defaultThemeId);
    }

    public static boolean recreateIfThemeChanged(final Activity act, Handler handler, boolean restart) {
        if (themeChanged(act)) {
            // The recreate is posted with a 1 ms delay, so it runs on a later handler pass rather
            // than inside this call; true tells the caller it is pending.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    act.recreate();
                }
            }, 1);
            return true;
        }
        return false;
    }
}
