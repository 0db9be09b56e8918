// Stand-in for the dashed underline span the app calls in h.c.d (not served): set over a whole
// text, it draws a dashed line under each line of it in a given colour.
package h.c.d;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LineBackgroundSpan;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class DashedUnderlineSpan implements LineBackgroundSpan {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float offsetY;
    private WeakReference<TextView> textViewRef = new WeakReference<>(null);

    /**
     * @param strokeWidth line thickness, px
     * @param dotLength   gap between dashes, px
     * @param dashLength  dash length, px
     * @param offsetY     distance of the line below the baseline, px
     */
    public DashedUnderlineSpan(float strokeWidth, float dotLength, float dashLength, float offsetY) {
        this.offsetY = offsetY;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setPathEffect(new DashPathEffect(new float[]{dashLength, dotLength}, 0));
    }

    /** Colour of the line. */
    public void setColor(int color) {
        linePaint.setColor(color);
    }

    /** The text view whose layout gives each line's text width. */
    public void setTextView(TextView textView) {
        this.textViewRef = new WeakReference<>(textView);
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline,
                               int bottom, CharSequence text, int start, int end, int lineNumber) {
        float lineLeft = left;
        float lineRight = right;
        TextView textView = textViewRef.get();
        Layout layout = textView != null ? textView.getLayout() : null;
        if (layout != null && lineNumber < layout.getLineCount()) {
            lineLeft = layout.getLineLeft(lineNumber);
            lineRight = layout.getLineRight(lineNumber);
        } else {
            lineRight = left + paint.measureText(text, start, end);
        }
        float y = baseline + offsetY;
        canvas.drawLine(lineLeft, y, lineRight, y, linePaint);
    }
}
