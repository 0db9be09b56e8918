/*
 * Small view helpers that pick an API-dependent call for backgrounds, image tinting and text
 * direction. They also tint menu icons with enabled and disabled colors, and enable or disable a
 * radio group with its children.
 */
package com.talvovo.devotion.util;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.DrawableCompat;

public final class ViewUtils {

    public static void setBackgroundCompat(View view, Drawable drawable) {
        // Starting with API version 16 the setBackground method hast
        // to be called for background replacement to work. Calling
        // setBackgroundDrawable worked only up to API verison 15.
        // To support older versions we determine the target API level
        // at runtime and call the accordign method.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    public static void tintMenuIcon(MenuItem item, int color, int colorDisabled) {
        ColorStateList tintList = ColorStateUtil.tintStateList(color, colorDisabled);
        // Wrapping lets DrawableCompat apply the tint list on older API levels; the wrapped
        // drawable replaces the item's icon.
        Drawable wrapped = DrawableCompat.wrap(item.getIcon());
        DrawableCompat.setTintList(wrapped, tintList);
        item.setIcon(wrapped);
    }

    public static void tintImage(ImageView view, int colorEnabled, int colorDisabled) {
        ColorStateList tintList = ColorStateUtil.tintStateList(colorEnabled, colorDisabled);
        Drawable drawable = view.getDrawable();
        // From Lollipop the ImageView tints its own image; earlier versions swap in a tinted
        // wrapper of the current drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setImageTintList(tintList);
        } else {
            Drawable wrapped = DrawableCompat.wrap(drawable);
            DrawableCompat.setTintList(wrapped, tintList);
            view.setImageDrawable(wrapped);
        }
    }

    public static void setGroupEnabled(@NonNull RadioGroup radioGroup, boolean enabled) {
        View [] radioButtons = new View[radioGroup.getChildCount()];
        // Each direct child is switched first, then the group itself; views nested deeper inside a
        // child are not touched.
        for (int index = 0; index < radioButtons.length; index ++)
            radioGroup.getChildAt(index).setEnabled(enabled);
        radioGroup.setEnabled(enabled);
    }

    public static void setTextDirectionRtl(TextView textView, boolean isRtl) {
        // Below API 17 the call does nothing, leaving the view's default direction.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            return;

        textView.setTextDirection(isRtl ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
    }
}
