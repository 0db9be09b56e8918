package com.talvovo.devotion.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import com.talvovo.devotion.util.ScreenUtils;

/**
 * A colour swatch drawn as a circle inside the padding. setBackgroundColor keeps the colour for
 * getBackgroundColor instead of replacing the background, and a checked circle gets a ring.
 */
public class CircleView extends View implements Checkable {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int backgroundColor = Color.TRANSPARENT;
    private boolean checked;

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setStyle(Paint.Style.FILL);
        ringPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        invalidate();
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            invalidate();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float ring = ScreenUtils.dpToPx(checked ? 3 : 1);
        float radius = Math.min(w, h) / 2f - ring;
        if (radius <= 0) {
            return;
        }
        fillPaint.setColor(backgroundColor);
        canvas.drawCircle(cx, cy, radius, fillPaint);
        // A grey outline keeps a white or clear colour visible; a checked circle gets a wider one.
        ringPaint.setStrokeWidth(ring);
        ringPaint.setColor(checked ? Color.WHITE : Color.GRAY);
        canvas.drawCircle(cx, cy, radius, ringPaint);
    }
}
