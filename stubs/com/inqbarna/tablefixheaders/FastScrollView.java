// Stand-in for the FastScrollView of the (forked, not served) TableFixHeaders library: a frame
// around a TableFixHeaders that draws a scroll thumb on its right edge while the table scrolls.
// Dragging the thumb jumps through the sections of the table's adapter (interface SectionIndexer)
// and shows the current section's label beside the thumb. getSections() gives the section labels,
// one per row; getPositionForSection(section) gives the section's scroll position, position 0
// being the header row.
package com.inqbarna.tablefixheaders;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class FastScrollView extends FrameLayout implements TableFixHeaders.OnScrollListener {

    public interface SectionIndexer {
        /** Section labels. */
        Object[] getSections();

        /** Scroll position of a section; the header row is position 0. */
        int getPositionForSection(int section);
    }

    private static final long SHOW_MILLIS = 1500;

    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF thumb = new RectF();
    private final int thumbWidth;
    private final int thumbHeight;
    private TableFixHeaders table;
    private boolean thumbShown;
    private boolean dragging;
    private String label;

    private final Runnable hideThumb = () -> {
        if (!dragging) {
            thumbShown = false;
            invalidate();
        }
    };

    public FastScrollView(Context context) {
        this(context, null);
    }

    public FastScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        thumbWidth = (int) (8 * density);
        thumbHeight = (int) (48 * density);
        thumbPaint.setColor(0xaa808080);
        bubblePaint.setColor(0xcc404040);
        labelPaint.setColor(0xffffffff);
        labelPaint.setTextSize(24 * density);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        setWillNotDraw(false);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof TableFixHeaders) {
            table = (TableFixHeaders) child;
            table.addOnScrollListener(this);
        }
    }

    @Override
    public void onScrolled(TableFixHeaders table, int dx, int dy) {
        if (dy != 0 && table.getMaxScrollY() > 0) {
            thumbShown = true;
            removeCallbacks(hideThumb);
            postDelayed(hideThumb, SHOW_MILLIS);
            invalidate();
        }
    }

    private void updateThumb() {
        int max = table != null ? table.getMaxScrollY() : 0;
        float progress = max > 0 ? table.getActualScrollY() / (float) max : 0f;
        float top = progress * (getHeight() - thumbHeight);
        thumb.set(getWidth() - thumbWidth, top, getWidth(), top + thumbHeight);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!thumbShown || table == null) {
            return;
        }
        updateThumb();
        canvas.drawRoundRect(thumb, thumbWidth / 2f, thumbWidth / 2f, thumbPaint);
        if (dragging && label != null) {
            float size = labelPaint.getTextSize() * 2;
            float cx = thumb.left - size;
            float cy = Math.max(size / 2, Math.min(thumb.centerY(), getHeight() - size / 2));
            canvas.drawCircle(cx, cy, size / 2, bubblePaint);
            canvas.drawText(label, cx, cy - (labelPaint.ascent() + labelPaint.descent()) / 2, labelPaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && thumbShown) {
            updateThumb();
            if (event.getX() >= getWidth() - 3 * thumbWidth && event.getY() >= thumb.top && event.getY() <= thumb.bottom) {
                dragging = true;
                return true;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_DOWN:
                scrollToFraction(event.getY() / Math.max(1, getHeight()));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                label = null;
                postDelayed(hideThumb, SHOW_MILLIS);
                invalidate();
                break;
        }
        return true;
    }

    private void scrollToFraction(float fraction) {
        if (table == null) {
            return;
        }
        fraction = Math.max(0f, Math.min(1f, fraction));
        if (table.getAdapter() instanceof SectionIndexer) {
            SectionIndexer sections = (SectionIndexer) table.getAdapter();
            Object[] labels = sections.getSections();
            if (labels.length > 0) {
                int section = Math.min(labels.length - 1, (int) (fraction * labels.length));
                label = String.valueOf(labels[section]);
                table.scrollToRow(sections.getPositionForSection(section) - 1);
                invalidate();
                return;
            }
        }
        table.scrollTo(table.getActualScrollX(), (int) (fraction * table.getMaxScrollY()));
    }
}
