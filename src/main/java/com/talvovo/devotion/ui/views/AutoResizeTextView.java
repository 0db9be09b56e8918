package com.talvovo.devotion.ui.views;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that picks the largest text size between the minimum and maximum at which its whole
 * text fits inside the padded view. autoResize fits at once when the view has a size, and again
 * after the next layout when the size changes.
 */
public class AutoResizeTextView extends AppCompatTextView {
    private float minTextSize;
    private float maxTextSize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        minTextSize = 1;
        maxTextSize = getTextSize();
    }

    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
    }

    public void setMaxTextSize(float maxTextSize) {
        this.maxTextSize = maxTextSize;
    }

    /**
     * Fits the text to the view's current size; nothing happens while either side is empty.
     */
    public void autoResize() {
        fit(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit(w, h);
    }

    private void fit(int width, int height) {
        int availableWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int availableHeight = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
        CharSequence text = getText();
        if (availableWidth <= 0 || availableHeight <= 0 || text == null) {
            return;
        }
        float low = Math.min(minTextSize, maxTextSize);
        float high = maxTextSize;
        TextPaint paint = new TextPaint(getPaint());
        // Halving the range until it is under half a pixel finds the largest size that fits.
        if (!fits(paint, text, high, availableWidth, availableHeight)) {
            while (high - low > 0.5f) {
                float mid = (low + high) / 2;
                if (fits(paint, text, mid, availableWidth, availableHeight)) {
                    low = mid;
                } else {
                    high = mid;
                }
            }
            high = low;
        }
        if (getTextSize() != high) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, high);
        }
    }

    /**
     * Lays the text out as the TextView itself does (its line breaks and, from Android 9, the taller lines of
     * fallback fonts), so a size that fits here fits when shown.
     */
    private boolean fits(TextPaint paint, CharSequence text, float size, int width, int height) {
        paint.setTextSize(size);
        StaticLayout layout;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                    .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                    .setIncludePad(getIncludeFontPadding())
                    .setBreakStrategy(getBreakStrategy())
                    .setHyphenationFrequency(getHyphenationFrequency());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                builder.setUseLineSpacingFromFallbacks(isFallbackLineSpacing());
            }
            layout = builder.build();
        } else {
            layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                    getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        }
        return layout.getHeight() <= height;
    }
}
