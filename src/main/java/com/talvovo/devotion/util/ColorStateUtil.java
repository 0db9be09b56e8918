package com.talvovo.devotion.util;

import android.content.res.ColorStateList;

/**
 * One tint list for icons, check boxes and radio buttons: the first colour is the normal state,
 * the second marks a view that is disabled or checked.
 */
public final class ColorStateUtil {

    private ColorStateUtil() {
    }

    public static ColorStateList tintStateList(int color, int colorOther) {
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };
        return new ColorStateList(states, new int[]{colorOther, colorOther, color});
    }
}
