/*
 * Draws a ring with an accent-coloured arc on it, either turning by itself or fixed at a progress
 * angle. spin and stopSpinning choose the mode, and onDraw reads progressDegrees and the text from
 * setProgress. While spinning, each frame advances spinStart and schedules the next, so the
 * animation lasts until stopSpinning.
 */
package com.talvovo.views.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.Locale;

/**
 * A circular progress view: while spinning, a short arc turns round the circle; otherwise an arc of
 * progressDegrees (0-360) is drawn with the percent given to setProgress in the middle.
 */
public class ProgressWheel extends View {
    private static final int SPIN_ARC = 90;
    /**
     * Degrees the arc moves per frame: 8 gives a full turn every 45 frames.
     */
    private static final int SPIN_STEP = 8;

    /**
     * Read only when drawing: setting it does not invalidate, so a change shows at the next
     * redraw.
     */
    public int progressDegrees;

    private String percentText;
    private boolean spinning;
    private int spinStart;
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        TypedValue accent = new TypedValue();
        // The theme's accent colour when the theme defines one; otherwise the fixed colour.
        int barColor = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true) ? accent.data : 0xFF2196F3;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(stroke);
        rimPaint.setColor(0x33888888);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(stroke);
        barPaint.setColor(barColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xFF888888);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
    }

    /**
     * The percent shown in the middle of the wheel; below 1 nothing is shown.
     */
    public void setProgress(int percent) {
        // Zero or a negative percent clears both the text and the content description.
        percentText = percent > 0 ? String.format(Locale.getDefault(), "%d%%", percent) : null;
        setContentDescription(percentText);
        invalidate();
    }

    public boolean isSpinning() {
        return spinning;
    }

    public void spin() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = barPaint.getStrokeWidth();
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        if (spinning) {
            // Canvas angles start at three o'clock, so subtracting 90 starts the arc at the top;
            // with spinStart 8 the arc spans -82 to 8 degrees.
            canvas.drawArc(bounds, spinStart - 90, SPIN_ARC, false, barPaint);
            spinStart = (spinStart + SPIN_STEP) % 360;
            postInvalidateOnAnimation();
        } else {
            canvas.drawArc(bounds, -90, progressDegrees, false, barPaint);
            if (percentText != null) {
                // Centres the text vertically: ascent is negative, so with ascent -20 and descent
                // 5 the baseline sits 7.5 px below the centre.
                float y = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
                canvas.drawText(percentText, bounds.centerX(), y, textPaint);
            }
        }
    }
}
