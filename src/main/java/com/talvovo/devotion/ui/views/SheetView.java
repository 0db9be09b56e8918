/*
 * A scroll listener set in the constructor reports vertical scroll deltas, and each touch down
 * reports this view as the current scrolling child. On attach, the sheet listener is added to the
 * parent's BottomSheetBehavior and on detach it is removed, so sheet events arrive only while the
 * view is attached. Every report is skipped while the callback is null.
 */
package com.talvovo.devotion.ui.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Scrolling content of a sheet. It reports its own scrolling and, when it sits in a bottom sheet,
 * the sheet's state changes and top position to its callback.
 */
public class SheetView extends NestedScrollView {

    public interface SheetCallback {
        void onStateChanged(int newState);

        void onSlide(int offset);

        void onScroll(int dy);

        /**
         * The boolean result is ignored by this view.
         */
        boolean onScrollingChildChanged(View ref);
    }

    private SheetCallback callback;
    private BottomSheetBehavior<?> sheetBehavior;

    private final BottomSheetBehavior.BottomSheetCallback sheetListener = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (callback != null) {
                callback.onStateChanged(newState);
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            if (callback != null) {
                // Passes the sheet's top edge in pixels rather than the slideOffset fraction the
                // behavior supplies.
                callback.onSlide(bottomSheet.getTop());
            }
        }
    };

    public SheetView(Context context) {
        super(context);
        setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Only vertical changes are reported, e.g. scrollY 120 after 100 gives dy 20, and
            // scrolling back up gives a negative dy.
            if (callback != null && scrollY != oldScrollY) {
                callback.onScroll(scrollY - oldScrollY);
            }
        });
    }

    public void setCallback(SheetCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Fires only on ACTION_DOWN, so each gesture names this view once before the base class
        // decides whether to intercept; the event still reaches the super call unchanged.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && callback != null) {
            callback.onScrollingChildChanged(this);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only the direct parent is checked, so this view must be the immediate child of the view
        // whose CoordinatorLayout params carry the behavior.
        if (getParent() instanceof View) {
            ViewGroup.LayoutParams params = ((View) getParent()).getLayoutParams();
            if (params instanceof CoordinatorLayout.LayoutParams
                    && ((CoordinatorLayout.LayoutParams) params).getBehavior() instanceof BottomSheetBehavior) {
                sheetBehavior = (BottomSheetBehavior<?>) ((CoordinatorLayout.LayoutParams) params).getBehavior();
                sheetBehavior.addBottomSheetCallback(sheetListener);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (sheetBehavior != null) {
            sheetBehavior.removeBottomSheetCallback(sheetListener);
            // Clearing the reference keeps a detached view from holding the behavior and stops a
            // second detach from removing the listener again.
            sheetBehavior = null;
        }
        super.onDetachedFromWindow();
    }
}
