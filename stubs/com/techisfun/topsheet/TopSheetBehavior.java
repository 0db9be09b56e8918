// Stand-in for the TopSheetBehavior of the vendored AndroidTopSheet library (not served): a
// CoordinatorLayout behavior for a sheet that hangs from the top edge and can be dragged up
// to hide it.
package com.techisfun.topsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.lang.ref.WeakReference;

public class TopSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_HIDDEN = 5;

    private int peekHeight;
    private int state = STATE_COLLAPSED;
    private WeakReference<V> viewRef;
    private ViewDragHelper dragHelper;
    private Runnable hiddenListener;

    public TopSheetBehavior() {
    }

    public TopSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The TopSheetBehavior set on a child of a CoordinatorLayout. */
    @SuppressWarnings("unchecked")
    public static <V extends View> TopSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior<?> behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof TopSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with TopSheetBehavior");
        }
        return (TopSheetBehavior<V>) behavior;
    }

    /** Replaces the behavior of a CoordinatorLayout child, keeping the hide listener. */
    public static void setBehavior(View view, CoordinatorLayout.Behavior<?> behavior) {
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
        if (params.getBehavior() instanceof TopSheetBehavior && behavior instanceof TopSheetBehavior) {
            ((TopSheetBehavior<?>) behavior).hiddenListener = ((TopSheetBehavior<?>) params.getBehavior()).hiddenListener;
        }
        params.setBehavior(behavior);
        view.requestLayout();
    }

    /** How much of the sheet shows, in pixels, when collapsed. */
    public void setPeekHeight(int peekHeight) {
        this.peekHeight = Math.max(0, peekHeight);
        if (state == STATE_COLLAPSED) {
            moveTo(state);
        }
    }

    /** STATE_EXPANDED, STATE_COLLAPSED or STATE_HIDDEN. */
    public void setState(int state) {
        // Unlike the library's TopSheetBehavior, which slides the sheet to a new state with a
        // settling animation and accepts STATE_HIDDEN only when the sheet is hideable, this stub
        // takes any value, jumps the sheet there at once, and runs the hide listener.
        this.state = state;
        moveTo(state);
        if (state == STATE_HIDDEN && hiddenListener != null) {
            hiddenListener.run();
        }
    }

    public int getState() {
        return state;
    }

    void setHiddenListener(Runnable listener) {
        this.hiddenListener = listener;
    }

    private int topFor(V child, int state) {
        switch (state) {
            case STATE_EXPANDED:
                return 0;
            case STATE_HIDDEN:
                return -child.getHeight();
            default:
                return Math.min(0, peekHeight - child.getHeight());
        }
    }

    private void moveTo(int state) {
        V child = viewRef != null ? viewRef.get() : null;
        if (child != null) {
            ViewCompat.offsetTopAndBottom(child, topFor(child, state) - child.getTop());
        }
    }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull V child, int layoutDirection) {
        parent.onLayoutChild(child, layoutDirection);
        viewRef = new WeakReference<>(child);
        if (dragHelper == null) {
            dragHelper = ViewDragHelper.create(parent, dragCallback);
        }
        if (state != STATE_DRAGGING && state != STATE_SETTLING) {
            ViewCompat.offsetTopAndBottom(child, topFor(child, state) - child.getTop());
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        if (dragHelper == null || !child.isShown()) {
            return false;
        }
        return dragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        if (dragHelper == null) {
            return false;
        }
        dragHelper.processTouchEvent(event);
        return state == STATE_DRAGGING;
    }

    private void settle(V child, int target) {
        if (dragHelper.settleCapturedViewAt(child.getLeft(), topFor(child, target))) {
            state = STATE_SETTLING;
            ViewCompat.postOnAnimation(child, new Runnable() {
                @Override
                public void run() {
                    if (dragHelper != null && dragHelper.continueSettling(true)) {
                        ViewCompat.postOnAnimation(child, this);
                    } else {
                        setState(target);
                    }
                }
            });
        } else {
            setState(target);
        }
    }

    private final ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            V view = viewRef != null ? viewRef.get() : null;
            return child == view && state != STATE_SETTLING;
        }

        @Override
        public void onViewDragStateChanged(int dragState) {
            if (dragState == ViewDragHelper.STATE_DRAGGING) {
                state = STATE_DRAGGING;
            }
        }

        @Override
        public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
            return Math.max(-child.getHeight(), Math.min(top, 0));
        }

        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            return child.getLeft();
        }

        @Override
        public int getViewVerticalDragRange(@NonNull View child) {
            return child.getHeight();
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            // A release settles only to hidden or expanded. An upward fling, or a bottom edge
            // above half the sheet's height, hides it: a 400-pixel sheet let go with its bottom at
            // 150 is hidden. The library's TopSheetBehavior can also settle back to collapsed, and
            // it hides only when hideable.
            boolean hide = yvel < 0 || releasedChild.getBottom() < releasedChild.getHeight() / 2;
            settle((V) releasedChild, hide ? STATE_HIDDEN : STATE_EXPANDED);
        }
    };
}
