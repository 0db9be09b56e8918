/*
 * Renders PreferenceActivity.Header items as rows with an optional icon, a title and an optional
 * summary. getView inflates a row once and caches its three child views in a HeaderViewHolder
 * stored as the view's tag. When a row is reused, the views are taken back from the tag before
 * being filled from the header.
 */
package com.talvovo.devotion.adapters;

import android.content.Context;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvovo.devotion.R;

import java.util.List;

public class PreferenceHeaderAdapter extends ArrayAdapter<PreferenceActivity.Header> {
    private LayoutInflater inflater;

    public PreferenceHeaderAdapter(Context context, List<PreferenceActivity.Header> objects) {
        // Resource 0 is passed because getView inflates its own layout and never uses
        // ArrayAdapter's.
        super(context, 0, objects);
        inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.preference_header_item,
                    parent, false);
            holder = new HeaderViewHolder();
            holder.icon = (ImageView) convertView.findViewById(
                    android.R.id.icon);
            holder.title = (TextView) convertView.findViewById(
                    android.R.id.title);
            holder.summary = (TextView) convertView.findViewById(
                    android.R.id.summary);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // All view fields must be updated every time, because the view may be
        // recycled
        PreferenceActivity.Header header = getItem(position);
        // A null item leaves a reused row showing its previous content.
        if (header == null)
            return convertView;
        // iconRes 0 means no icon; GONE also removes the icon's space from the layout.
        if (header.iconRes == 0) {
            holder.icon.setVisibility(View.GONE);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(header.iconRes);
        }
        holder.title.setText(header.getTitle(getContext().getResources()));
        CharSequence summary = header.getSummary(getContext().getResources());
        // An empty or null summary hides the view, so the row keeps no blank line.
        if (!TextUtils.isEmpty(summary)) {
            holder.summary.setVisibility(View.VISIBLE);
            holder.summary.setText(summary);
        } else {
            holder.summary.setVisibility(View.GONE);
        }

        return convertView;
    }

    private static class HeaderViewHolder {
        ImageView icon;
        TextView title;
        TextView summary;
    }

}
