/*
 * Supplies the rows of a spinner of BookMeta items, tinting both the open list and the closed
 * spinner text with the theme's icon color. Open rows keep ArrayAdapter's default text, which is
 * the item's toString(). The closed view is forced to one ellipsized line with no padding and
 * shows the book's code.
 */
package com.talvovo.devotion.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvovo.devotion.R;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.util.ThemeUtils;

import java.util.ArrayList;

public class BookCodeAdapter extends ArrayAdapter<BookMeta> {

    /**
     * Resolved once from the theme attribute in the constructor, so every row built later shares
     * it.
     */
    private final int iconColor;

    public BookCodeAdapter(Context context) {
        // Starts empty; a mutable ArrayList lets ArrayAdapter's add and addAll fill it later.
        super(context, android.R.layout.simple_list_item_1, android.R.id.text1, new ArrayList<>());
        iconColor = ThemeUtils.getThemeColor(context, R.attr.colorIcon);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
        textView.setTextColor(iconColor);
        return textView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) super.getView(position, convertView, parent);
        textView.setTextColor(iconColor);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setPadding(0, 0, 0, 0);
        // the collapsed spinner shows the book code instead of its title
        BookMeta item = getItem(position);
        if (item != null) {
            textView.setText(item.code);
        }
        return textView;
    }

}
