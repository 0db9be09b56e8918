/*
 * Shows a fixed set of six marker icons as checkable buttons with one of them selected. Each
 * MarkerViewHolder tints its icon with the theme icon color plus white or black. It checks itself
 * when its position equals selectedIndex. On a tap it moves the selection, rebinds the old and new
 * rows, and reports the position and drawable id to the OnMarkerSelectedListener.
 */
package com.talvovo.devotion.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talvovo.devotion.R;
import com.talvovo.devotion.util.ThemeUtils;
import com.talvovo.devotion.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class MarkerAdapter extends RecyclerView.Adapter<MarkerAdapter.MarkerViewHolder> {
    /**
     * Chooses white rather than black as the second tint color for all icons.
     */
    private boolean tintWhite;
    private List<Integer> icons = new ArrayList<>();
    /**
     * Index into icons; 0 until setSelectedIcon or a tap changes it.
     */
    private int selectedIndex;
    private final OnMarkerSelectedListener listener;

    public MarkerAdapter(OnMarkerSelectedListener listener, boolean tintWhite) {
        this.listener = listener;
        this.tintWhite = tintWhite;
        // The order of these adds defines the positions reported to the listener.
        icons.add(R.drawable.ic_map_marker);
        icons.add(R.drawable.flag_triangle);
        icons.add(R.drawable.flag);
        icons.add(R.drawable.map_marker_radius);
        icons.add(R.drawable.map_marker);
        icons.add(R.drawable.map_marker_outline);
    }

    public Integer getIcon(int position) {
        return icons.get(position);
    }

    @Override
    public void onBindViewHolder(MarkerViewHolder holder, int position) {
        holder.bind(position, getIcon(position));
    }

    @Override
    public MarkerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.map_settings_flag_item, parent, false);
        return new MarkerViewHolder(itemView);
    }

    /**
     * Selects the position holding the given drawable id. An id that is not in the list leaves the
     * selection unchanged. No rebind is requested, so rows already shown update only at their next
     * bind.
     */
    public void setSelectedIcon(int iconRes) {
        for (int i = 0; i < icons.size(); i++) {
            int id = icons.get(i);
            if (id == iconRes)
                selectedIndex = i;
        }
    }

    @Override
    public int getItemCount() {
        return icons.size();
    }

    public interface OnMarkerSelectedListener {
        void onIconSelected(int pos, int icon);
    }

    class MarkerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private com.google.android.material.internal.CheckableImageButton icon;

        public MarkerViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.title);
            icon.setOnClickListener(this);
        }

        private void bind(int position, int resId) {
            icon.setImageResource(resId);
            // The theme color is read at each bind, so rows pick up the current theme's value.
            final int iconColor = ThemeUtils.getThemeColor(itemView.getContext(), R.attr.colorIcon);
            ViewUtils.tintImage(icon, iconColor, tintWhite ? Color.WHITE : Color.BLACK);
            final boolean checked = position == selectedIndex;
            icon.setChecked(checked);
            itemView.setTag(position);
        }

        @Override
        public void onClick(View v) {
            int index = getAdapterPosition();
            // The old index is read before it is overwritten so both rows get passed to notifyItemChanged.
            int oldPos = selectedIndex;
            selectedIndex = index;
            MarkerAdapter.this.notifyItemChanged(oldPos);
            MarkerAdapter.this.notifyItemChanged(index);
            listener.onIconSelected(index, icons.get(index));
        }
    }
}
