// Stand-in for the tooltip popup library the app calls in h.a.a (not served): a popup window
// beside an anchor view showing a content view on a coloured card with an arrow pointing at the
// anchor, made with its Builder.
package h.a.a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class Tooltip {

    private final PopupWindow popup;
    private final View anchor;
    private final int gravity;
    private final LinearLayout container;

    private Tooltip(Builder builder) {
        this.anchor = builder.anchor;
        this.gravity = builder.gravity;
        Context context = builder.context;

        int arrowSize = (int) (12 * context.getResources().getDisplayMetrics().density);
        boolean horizontal = gravity == Gravity.END || gravity == Gravity.START
                || gravity == Gravity.LEFT || gravity == Gravity.RIGHT;
        container = new LinearLayout(context);
        container.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);

        ImageView arrow = new ImageView(context);
        arrow.setImageDrawable(new ArrowDrawable(builder.arrowColor, gravity));
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(arrowSize, arrowSize);

        View content = builder.contentView;
        if (content.getBackground() == null) {
            content.setBackgroundColor(builder.backgroundColor);
        }
        boolean arrowFirst = gravity == Gravity.END || gravity == Gravity.RIGHT || gravity == Gravity.BOTTOM;
        if (arrowFirst) {
            container.addView(arrow, arrowParams);
        }
        container.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (!arrowFirst) {
            container.addView(arrow, arrowParams);
        }

        popup = new PopupWindow(container, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(builder.dismissOnOutsideTouch);
        popup.setFocusable(builder.dismissOnOutsideTouch);
        if (builder.dismissOnInsideTouch) {
            container.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dismiss();
                }
                return false;
            });
        }
    }

    /** Places the popup beside the anchor on the side given by the gravity. */
    public void show() {
        // Before the anchor is attached to a window, show() returns without showing anything and
        // makes no later attempt, so isShowing() stays false.
        if (anchor.getWindowToken() == null) {
            return;
        }
        container.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = container.getMeasuredWidth();
        int height = container.getMeasuredHeight();
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        int x;
        int y;
        switch (gravity) {
            case Gravity.START:
            case Gravity.LEFT:
                x = location[0] - width;
                y = location[1] + (anchor.getHeight() - height) / 2;
                break;
            case Gravity.TOP:
                x = location[0] + (anchor.getWidth() - width) / 2;
                y = location[1] - height;
                break;
            case Gravity.BOTTOM:
                x = location[0] + (anchor.getWidth() - width) / 2;
                y = location[1] + anchor.getHeight();
                break;
            // Any gravity other than START, LEFT, TOP or BOTTOM lands here and puts the tooltip to
            // the right of the anchor, vertically centred on it. For example, an anchor at (100,
            // 200) that is 80 by 40, with a 60 by 30 tooltip, gives x = 180 and y = 200 + (40 -
            // 30) / 2 = 205.
            default:
                x = location[0] + anchor.getWidth();
                y = location[1] + (anchor.getHeight() - height) / 2;
        }
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, Math.max(0, y));
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void dismiss() {
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }

    public static class Builder {
        private final Context context;
        private View anchor;
        private View contentView;
        private int backgroundColor = 0xff000000;
        private int arrowColor = 0xff000000;
        private int gravity = Gravity.BOTTOM;
        private boolean dismissOnInsideTouch = true;
        private boolean dismissOnOutsideTouch = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchor) {
            this.anchor = anchor;
            return this;
        }

        /** textId names a TextView inside the content view for plain-text tooltips (0: none). */
        public Builder contentView(View contentView, int textId) {
            // In this stub textId is ignored: the content view is shown as given, and no TextView
            // inside it is looked up.
            this.contentView = contentView;
            return this;
        }

        public Builder backgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder arrowColor(int color) {
            this.arrowColor = color;
            return this;
        }

        /** The side of the anchor the tooltip shows on. */
        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder dismissOnInsideTouch(boolean dismiss) {
            this.dismissOnInsideTouch = dismiss;
            return this;
        }

        public Builder dismissOnOutsideTouch(boolean dismiss) {
            this.dismissOnOutsideTouch = dismiss;
            return this;
        }

        public Tooltip build() {
            if (anchor == null || contentView == null) {
                throw new IllegalArgumentException("anchor and content view are required");
            }
            return new Tooltip(this);
        }
    }

    /** A filled triangle pointing back at the anchor. */
    private static class ArrowDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int gravity;

        ArrowDrawable(int color, int gravity) {
            paint.setColor(color);
            this.gravity = gravity;
        }

        @Override
        public void draw(Canvas canvas) {
            float w = getBounds().width();
            float h = getBounds().height();
            Path path = new Path();
            switch (gravity) {
                case Gravity.START:
                case Gravity.LEFT:
                    path.moveTo(0, 0); path.lineTo(w, h / 2); path.lineTo(0, h);
                    break;
                case Gravity.TOP:
                    path.moveTo(0, 0); path.lineTo(w, 0); path.lineTo(w / 2, h);
                    break;
                case Gravity.BOTTOM:
                    path.moveTo(0, h); path.lineTo(w / 2, 0); path.lineTo(w, h);
                    break;
                default:
                    path.moveTo(w, 0); path.lineTo(0, h / 2); path.lineTo(w, h);
            }
            path.close();
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
