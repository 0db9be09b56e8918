// Stand-in for the TableFixHeaders view of the (forked, not served) TableFixHeaders library: a table
// that scrolls both ways under a fixed header row and a fixed first column, asking its adapter
// (BaseTableAdapter) for the cells, widths and heights. Only the cells in view exist; those scrolled out are
// kept per view type and handed back to the adapter as convert views.
package com.inqbarna.tablefixheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import com.inqbarna.tablefixheaders.b.BaseTableAdapter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TableFixHeaders extends ViewGroup {

    public interface OnScrollListener {
        void onScrolled(TableFixHeaders table, int dx, int dy);
    }

    private BaseTableAdapter adapter;
    private int[] widths = new int[0];   // index 0: column -1
    private int[] heights = new int[0];  // index 0: row -1
    private int scrollX;
    private int scrollY;
    private boolean dataChanged = true;

    private final Map<Long, View> shown = new HashMap<>();
    private final Map<View, Long> cellOfView = new HashMap<>();
    private final Map<View, Integer> typeOfView = new HashMap<>();
    private final SparseArray<ArrayDeque<View>> recycled = new SparseArray<>();
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();

    private final OverScroller scroller;
    private final int touchSlop;
    private final int minFling;
    private final int maxFling;
    private VelocityTracker velocityTracker;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    private boolean dragging;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
            invalidate();
        }
    };

    public TableFixHeaders(Context context) {
        this(context, null);
    }

    public TableFixHeaders(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFling = configuration.getScaledMinimumFlingVelocity();
        maxFling = configuration.getScaledMaximumFlingVelocity();
        scroller = new OverScroller(context);
        setWillNotDraw(false);
    }

    public BaseTableAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(BaseTableAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        recycleAll();
        recycled.clear();
        scrollX = 0;
        scrollY = 0;
        dataChanged = true;
        requestLayout();
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public int getActualScrollX() {
        return scrollX;
    }

    public int getActualScrollY() {
        return scrollY;
    }

    /** Largest vertical scroll, 0 when every row fits. */
    public int getMaxScrollY() {
        return Math.max(0, sum(heights, 1, heights.length) - (getHeight() - first(heights)));
    }

    public int getMaxScrollX() {
        return Math.max(0, sum(widths, 1, widths.length) - (getWidth() - first(widths)));
    }

    /** Row at the top of the scrolled area, -1 with no rows. */
    public int getFirstVisibleRow() {
        int top = 0;
        for (int i = 1; i < heights.length; i++) {
            top += heights[i];
            if (top > scrollY) {
                return i - 1;
            }
        }
        return heights.length - 2;
    }

    /** Scrolls so the given row is at the top of the scrolled area (or as near as it can). */
    public void scrollToRow(int row) {
        if (dataChanged) {
            computeSizes();
        }
        scrollTo(scrollX, sum(heights, 1, Math.min(heights.length, Math.max(1, row + 1))));
    }

    @Override
    public void scrollTo(int x, int y) {
        scrollBy(x - scrollX, y - scrollY);
    }

    @Override
    public void scrollBy(int dx, int dy) {
        int oldX = scrollX;
        int oldY = scrollY;
        scrollX = Math.max(0, Math.min(scrollX + dx, getMaxScrollX()));
        scrollY = Math.max(0, Math.min(scrollY + dy, getMaxScrollY()));
        if (oldX != scrollX || oldY != scrollY) {
            if (!dataChanged && adapter != null) {
                fillCells();
            }
            invalidate();
            for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
                listener.onScrolled(this, scrollX - oldX, scrollY - oldY);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adapter != null && dataChanged) {
            computeSizes();
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            int content = sum(widths, 0, widths.length);
            width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? content : Math.min(content, width);
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int content = sum(heights, 0, heights.length);
            height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? content : Math.min(content, height);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (adapter == null) {
            recycleAll();
            return;
        }
        if (dataChanged) {
            computeSizes();
            recycleAll();
            dataChanged = false;
        }
        scrollX = Math.max(0, Math.min(scrollX, getMaxScrollX()));
        scrollY = Math.max(0, Math.min(scrollY, getMaxScrollY()));
        fillCells();
    }

    private void computeSizes() {
        int rows = adapter.getRowCount();
        int columns = adapter.getColumnCount();
        heights = new int[rows + 1];
        widths = new int[columns + 1];
        for (int row = -1; row < rows; row++) {
            heights[row + 1] = adapter.getHeight(row);
        }
        for (int column = -1; column < columns; column++) {
            widths[column + 1] = adapter.getWidth(column);
        }
    }

    /** Adds the cells now in view, places every shown cell and drops those out of view. */
    private void fillCells() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        Map<Long, View> keep = new HashMap<>();

        List<Integer> rows = visible(heights, scrollY, viewHeight);
        List<Integer> columns = visible(widths, scrollX, viewWidth);

        int top = first(heights) - scrollY + sum(heights, 1, rows.isEmpty() ? 1 : rows.get(0) + 1);
        for (int row : rows) {
            int left = first(widths) - scrollX + sum(widths, 1, columns.isEmpty() ? 1 : columns.get(0) + 1);
            for (int column : columns) {
                place(keep, row, column, left, top);
                left += widths[column + 1];
            }
            place(keep, row, -1, 0, top);
            top += heights[row + 1];
        }
        int left = first(widths) - scrollX + sum(widths, 1, columns.isEmpty() ? 1 : columns.get(0) + 1);
        for (int column : columns) {
            place(keep, -1, column, left, 0);
            left += widths[column + 1];
        }
        place(keep, -1, -1, 0, 0);

        for (Iterator<Map.Entry<Long, View>> it = shown.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, View> entry = it.next();
            if (!keep.containsKey(entry.getKey())) {
                recycle(entry.getValue());
                it.remove();
            }
        }
        shown.putAll(keep);
    }

    private void place(Map<Long, View> keep, int row, int column, int left, int top) {
        int width = widths.length > column + 1 ? widths[column + 1] : 0;
        int height = heights.length > row + 1 ? heights[row + 1] : 0;
        long key = key(row, column);
        View view = shown.remove(key);
        if (view == null) {
            int type = adapter.getItemViewType(row, column);
            ArrayDeque<View> pool = recycled.get(type);
            View convert = pool != null ? pool.poll() : null;
            view = adapter.getView(row, column, convert, this);
            typeOfView.put(view, type);
            addViewInLayout(view, -1, generateDefaultLayoutParams(), true);
            cellOfView.put(view, key);
        }
        if (view.getMeasuredWidth() != width || view.getMeasuredHeight() != height || view.isLayoutRequested()) {
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        view.layout(left, top, left + width, top + height);
        keep.put(key, view);
    }

    private void recycle(View view) {
        removeViewInLayout(view);
        cellOfView.remove(view);
        Integer type = typeOfView.remove(view);
        if (type != null) {
            ArrayDeque<View> pool = recycled.get(type);
            if (pool == null) {
                pool = new ArrayDeque<>();
                recycled.put(type, pool);
            }
            pool.add(view);
        }
    }

    private void recycleAll() {
        for (View view : shown.values()) {
            recycle(view);
        }
        shown.clear();
    }

    /** Indexes (row or column, from 0) whose span overlaps the scrolled window. */
    private static List<Integer> visible(int[] sizes, int scroll, int viewSize) {
        List<Integer> result = new ArrayList<>();
        int window = viewSize - first(sizes);
        int start = 0;
        for (int i = 1; i < sizes.length && start < scroll + window; i++) {
            int end = start + sizes[i];
            if (end > scroll) {
                result.add(i - 1);
            }
            start = end;
        }
        return result;
    }

    private static int first(int[] sizes) {
        return sizes.length > 0 ? sizes[0] : 0;
    }

    private static int sum(int[] sizes, int from, int to) {
        int total = 0;
        for (int i = from; i < to; i++) {
            total += sizes[i];
        }
        return total;
    }

    private static long key(int row, int column) {
        return ((long) row << 32) | (column & 0xffffffffL);
    }

    /** Scrolled cells are clipped to their area so the fixed header row and column stay on top. */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        Long key = cellOfView.get(child);
        if (key == null) {
            return super.drawChild(canvas, child, drawingTime);
        }
        int row = (int) (key >> 32);
        int column = (int) (long) key;
        canvas.save();
        canvas.clipRect(column < 0 ? 0 : first(widths), row < 0 ? 0 : first(heights), getWidth(), getHeight());
        boolean result = super.drawChild(canvas, child, drawingTime);
        canvas.restore();
        return result;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // cells first, then the first column, the header row and the corner over them
        long drawingTime = getDrawingTime();
        for (int pass = 0; pass < 4; pass++) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                Long key = cellOfView.get(child);
                int row = key != null ? (int) (key >> 32) : 0;
                int column = key != null ? (int) (long) key : 0;
                int kind = (row < 0 ? 2 : 0) + (column < 0 ? 1 : 0);
                if (kind == pass && child.getVisibility() == VISIBLE) {
                    drawChild(canvas, child, drawingTime);
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                }
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                    lastX = event.getX();
                    lastY = event.getY();
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();
                scrollBy((int) (lastX - x), (int) (lastY - y));
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                velocityTracker.computeCurrentVelocity(1000, maxFling);
                int vx = (int) velocityTracker.getXVelocity();
                int vy = (int) velocityTracker.getYVelocity();
                if (Math.abs(vx) > minFling || Math.abs(vy) > minFling) {
                    scroller.fling(scrollX, scrollY, -vx, -vy, 0, getMaxScrollX(), 0, getMaxScrollY());
                    postInvalidateOnAnimation();
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.recycle();
                velocityTracker = null;
                dragging = false;
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }
}
