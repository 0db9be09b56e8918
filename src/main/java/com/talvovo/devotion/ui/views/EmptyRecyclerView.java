/*
 * Keeps an optional empty view's visibility in step with the adapter's item count. setAdapter
 * moves one data observer from the old adapter to the new one. The observer, setAdapter and
 * setEmptyView all end in updateEmptyView, so the check holds whichever of adapter or empty view
 * is set last.
 */
package com.talvovo.devotion.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that shows its empty view while its adapter has no items. The list itself stays
 * visible, so a surrounding pull-to-refresh still works on an empty list.
 */
public class EmptyRecyclerView extends RecyclerView {

    private View emptyView;

    /**
     * Only change, insert and remove are handled, because item moves and in-place range changes
     * never alter the count.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateEmptyView() {
        if (emptyView != null) {
            // A null adapter counts as empty, so after setAdapter(null) the empty view shows.
            boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
            emptyView.setVisibility(empty ? VISIBLE : GONE);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        // Unregistering first stops a replaced adapter from still driving the empty view, and
        // passing the same adapter again does not register the observer twice.
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }
}
