/*
 * Backs a drag-to-reorder list of versions, each a pair of an id and its BookMeta, shown as a
 * title and an enable checkbox. A tap on the checkbox, or on the row, which is passed on to it,
 * goes to selectVersion. That method may update the BookMeta's localEnabled flag, write it with
 * updateBook and tell the change listener if one is set, and it then rebinds every row so each box
 * shows the stored flag. The pair's first value is the item id the drag library tracks.
 */
package com.talvovo.devotion.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.database.BookMetaTable;
import com.talvovo.devotion.data.reader.BookMeta;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

public class VersionsDragAdapter
        extends DragItemAdapter<Pair<Long, BookMeta>,
        VersionsDragAdapter.VersionViewHolder> {

    public interface VersionChangeListener {
        void onVersionChanged();
    }

    private int layoutRes;
    private int dragHandleId;
    private VersionChangeListener versionChangeListener;

    public VersionsDragAdapter(ArrayList<Pair<Long, BookMeta>> items,
                               int layoutId, int dragId) {
        layoutRes = layoutId;
        dragHandleId = dragId;

        // Stable ids come from getUniqueItemId, so the ids in the list must be distinct.
        setHasStableIds(true);
        setItemList(items);
    }

    // A version is only disabled while some other version stays enabled.
    private void selectVersion(int itemPosition, boolean newState) {
        BookMetaTable metaTable = App.getAnalytics().bookMetaTable();
        BookMeta itemBook = mItemList.get(itemPosition).second;
        for (Pair<Long, BookMeta> orderedBook : mItemList) {
            BookMeta book = orderedBook.second;
            if (newState) {
                // Enabling scans for the entry with the same key, which is the item itself, and
                // stops there after one write.
                if (book.key.equals(itemBook.key)) {
                    itemBook.localEnabled = true;
                    metaTable.updateBook(itemBook);
                    if (versionChangeListener != null) {
                        versionChangeListener.onVersionChanged();
                    }
                    break;
                }
            } else if (book.localEnabled) {
                if (!book.key.equals(itemBook.key)) {
                    itemBook.localEnabled = false;
                    metaTable.updateBook(itemBook);
                    if (versionChangeListener != null) {
                        versionChangeListener.onVersionChanged();
                    }
                    break;
                }
            }
        }
        // Runs even when nothing was stored, so a refused change is undone on screen.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(VersionViewHolder holder, int position) {
        // Lets DragItemAdapter bind its own state before the row content is filled.
        super.onBindViewHolder(holder, position);
        Pair<Long, BookMeta> itemPair = mItemList.get(position);
        holder.bindItem(position, itemPair.second);
    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new VersionViewHolder(view);
    }

    public void setVersionChangeListener(VersionChangeListener listener) {
        versionChangeListener = listener;
    }

    @Override
    public long getUniqueItemId(int position) {
        return mItemList.get(position).first;
    }

    /**
     * Inner class so it can reach the adapter's item list and selectVersion.
     */
    class VersionViewHolder extends DragItemAdapter.ViewHolder
            implements View.OnClickListener {

        TextView titleView;
        CheckBox enableBox;

        VersionViewHolder(View itemView) {
            super(itemView, dragHandleId, true);
            titleView = itemView.findViewById(R.id.text);
            enableBox = itemView.findViewById(R.id.versions_enable);
            // A click toggles the checkbox before this listener runs, so isChecked in onClick
            // already holds the new state.
            enableBox.setOnClickListener(this);
        }

        @Override
        public void onItemClicked(View v) {
            // A tap on the row works as a tap on its checkbox, so the change is stored.
            enableBox.performClick();
        }

        void bindItem(int position, BookMeta item) {
            titleView.setText(item.getTitle());
            enableBox.setChecked(item.localEnabled);
            Pair<Long, BookMeta> itemPair = VersionsDragAdapter.this.mItemList.get(position);
            itemView.setTag(itemPair);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // -1 while the list is being rebound after a change; the rebind resets the box.
            if (position >= 0) {
                selectVersion(position, enableBox.isChecked());
            }
        }

    }
}
