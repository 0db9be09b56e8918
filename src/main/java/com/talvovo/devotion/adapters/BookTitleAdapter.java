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

/**
 * Spinner adapter of Bible versions, each shown by its title. getPosition finds a version by its
 * code (BookMeta.equals).
 */
public class BookTitleAdapter extends ArrayAdapter<BookMeta> {
    private final int textColor;

    public BookTitleAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1, android.R.id.text1, new ArrayList<BookMeta>());
        textColor = ThemeUtils.getThemeColor(context, R.attr.colorIcon);
    }

    private View bindTitle(int position, View view) {
        TextView tv = (TextView) view;
        tv.setTextColor(textColor);
        tv.setMaxLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        BookMeta meta = getItem(position);
        tv.setText(meta == null ? "" : meta.getTitle());
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        view.setPadding(0, 0, 0, 0);
        return bindTitle(position, view);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindTitle(position, super.getDropDownView(position, convertView, parent));
    }
}
