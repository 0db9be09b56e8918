/*
 * Spinner adapter of IconItems, each pairing a label shown as text with a key that picks a book
 * icon from BookCodes. getView and getDropDownView both let ArrayAdapter inflate the text row.
 * styleView then colors the row and limits it to one ellipsized line. On large or landscape
 * screens only, it also places the book icon left of the text. Items start empty and are added by
 * the caller.
 */
package com.talvovo.devotion.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.util.BookCodes;
import com.talvovo.devotion.util.OrientationUtils;
import com.talvovo.devotion.util.ScreenUtils;
import com.talvovo.devotion.util.ThemeUtils;

import java.util.ArrayList;

public class IconSpinnerAdapter extends ArrayAdapter<IconSpinnerAdapter.IconItem> {
    private final BookCodes bookCodes = App.getBookCodes();
    private final int iconColor;
    private final int iconSize;
    private final int iconPadding;  //spacing between text and icon

    public IconSpinnerAdapter(Context context) {
        // Starts with an empty list. ArrayAdapter shows each item's toString, which is its label.
        super(context, android.R.layout.simple_list_item_1, android.R.id.text1, new ArrayList<IconItem>());
        iconColor = ThemeUtils.getThemeColor(context, R.attr.colorIcon);
        iconSize = ScreenUtils.dpToPx(32);
        iconPadding = ScreenUtils.dpToPx(8);
    }


    public static IconItem create(String label, String key) {
        return new IconItem(label, key);
    }

    private View styleView(int position, View view) {
        TextView tv = (TextView) view;
        tv.setTextColor(iconColor);
        tv.setMaxLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        if (OrientationUtils.isLargeScreen() || OrientationUtils.isLandscape()) {
            final IconItem item = getItem(position);
            if (item != null) {
                Drawable icon = androidx.core.content.ContextCompat.getDrawable(view.getContext(), bookCodes.getBookIcon(item.key));
                // setCompoundDrawables draws using the drawable's own bounds, so they are set here
                // to a 32dp square.
                icon.setBounds(0, 0, iconSize, iconSize);
                tv.setCompoundDrawablePadding(iconPadding);
                tv.setCompoundDrawables(icon, null, null, null);
            }
        }
        return view;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View dropdownView = super.getDropDownView(position, convertView, parent);
        styleView(position, dropdownView);
        return dropdownView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        //Remove the default padding
        view.setPadding(0, 0, 0, 0);
        styleView(position, view);
        return view;
    }

    public static class IconItem {

        public IconItem(String title, String key) {
            this.label = title;
            this.key = key;
        }

        public final String label;
        public final String key;


        /**
         * Equality is by key alone, so items with the same key but different labels match in
         * lookups such as ArrayAdapter.getPosition. An item with a null key equals only itself.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null) return false;
            if (!IconItem.class.equals(o.getClass()))
                return false;
            IconItem that = (IconItem) o;
            return key != null && that.key != null && key.equals(that.key);
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
