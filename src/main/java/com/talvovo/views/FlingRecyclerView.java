/*
 * Centres a list on one item: a LinearSnapHelper attached in the constructor settles each scroll
 * or fling on the child nearest the middle, and once scrolling goes idle the same helper names
 * that child, whose adapter position goes to the callback.
 */
package com.talvovo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that snaps the item nearest its centre after a scroll or fling and reports that
 * item's position to its callback.
 */
public class FlingRecyclerView extends RecyclerView {

    public interface Callback {
        void onCenterChanged(int position);
    }

    private final LinearSnapHelper snapHelper = new LinearSnapHelper();
    private Callback callback;

    public FlingRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public FlingRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The one-argument constructor delegates here, so the helper is attached once per view;
        // attaching also takes the view's fling listener.
        snapHelper.attachToRecyclerView(this);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE && callback != null && getLayoutManager() != null) {
            View centre = snapHelper.findSnapView(getLayoutManager());
            if (centre != null) {
                int position = getChildAdapterPosition(centre);
                // A child being removed or rebound has no adapter position, and then nothing is
                // reported.
                if (position != NO_POSITION) {
                    callback.onCenterChanged(position);
                }
            }
        }
    }
}
