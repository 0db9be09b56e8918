// Stand-in for the RightSheetBehavior of the vendored right-sheet library (not served): a
// CoordinatorLayout behavior for a sheet fixed to the right edge that can be dragged right to
// hide it. A horizontally scrolling child handed over as the nested scrolling child keeps its
// own sideways drags.
package com.techisfun.rightsheet;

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

public class RightSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_HIDDEN = 5;

    private int peekWidth;
    private int state = STATE_COLLAPSED;
    private int parentWidth;
    private boolean ignoreEvents;
    private WeakReference<V> viewRef;
    private WeakReference<View> scrollingChildRef;
    private ViewDragHelper dragHelper;
    private Runnable hiddenListener;

    public RightSheetBehavior() {
    }

    public RightSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> RightSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)
                || !(((CoordinatorLayout.LayoutParams) params).getBehavior() instanceof RightSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with RightSheetBehavior");
        }
        return (RightSheetBehavior<V>) ((CoordinatorLayout.LayoutParams) params).getBehavior();
    }

    /** Width in pixels that stays visible when collapsed. */
    public void setPeekWidth(int peekWidth) {
        this.peekWidth = Math.max(0, peekWidth);
        if (state == STATE_COLLAPSED) {
            place();
        }
    }

    public void setState(int state) {
        this.state = state;
        place();
        if (state == STATE_HIDDEN && hiddenListener != null) {
            hiddenListener.run();
        }
    }

    public int getState() {
        return state;
    }

    /** The view whose own horizontal scrolling wins over dragging the sheet. */
    public void setNestedScrollingChildRef(View view) {
        scrollingChildRef = new WeakReference<>(view);
    }

    void setHiddenListener(Runnable listener) {
        this.hiddenListener = listener;
    }

    private int leftFor(View child, int state) {
        switch (state) {
            case STATE_EXPANDED:
                return parentWidth - child.getWidth();
            case STATE_HIDDEN:
                return parentWidth;
            default:
                return parentWidth - Math.min(peekWidth, child.getWidth());
        }
    }

    private void place() {
        V child = viewRef != null ? viewRef.get() : null;
        if (child != null) {
            ViewCompat.offsetLeftAndRight(child, leftFor(child, state) - child.getLeft());
        }
    }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull V child, int layoutDirection) {
        parent.onLayoutChild(child, layoutDirection);
        parentWidth = parent.getWidth();
        viewRef = new WeakReference<>(child);
        if (dragHelper == null) {
            dragHelper = ViewDragHelper.create(parent, dragCallback);
        }
        if (state != STATE_DRAGGING && state != STATE_SETTLING) {
            place();
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        if (dragHelper == null || !child.isShown()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            View scroll = scrollingChildRef != null ? scrollingChildRef.get() : null;
            ignoreEvents = scroll != null
                    && parent.isPointInChildBounds(scroll, (int) event.getX(), (int) event.getY())
                    && (scroll.canScrollHorizontally(1) || scroll.canScrollHorizontally(-1));
        }
        if (ignoreEvents) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                ignoreEvents = false;
            }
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

    private final ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            return viewRef != null && child == viewRef.get() && state != STATE_SETTLING;
        }

        @Override
        public void onViewDragStateChanged(int dragState) {
            if (dragState == ViewDragHelper.STATE_DRAGGING) {
                state = STATE_DRAGGING;
            }
        }

        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            return Math.max(parentWidth - child.getWidth(), Math.min(left, parentWidth));
        }

        @Override
        public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public int getViewHorizontalDragRange(@NonNull View child) {
            return child.getWidth();
        }

        @Override
        public void onViewReleased(@NonNull View child, float xvel, float yvel) {
            int target = (xvel > 0 || child.getLeft() > parentWidth - child.getWidth() / 2)
                    ? STATE_HIDDEN : STATE_EXPANDED;
            if (dragHelper.settleCapturedViewAt(leftFor(child, target), child.getTop())) {
                state = STATE_SETTLING;
                ViewCompat.postOnAnimation(child, new Runnable() {
                    @Override
                    public void run() {
                        if (dragHelper.continueSettling(true)) {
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
    };
}
