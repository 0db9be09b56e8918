package com.talvovo.devotion.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.woxthebox.draglistview.DragListView;

/**
 * DragListView that never grows taller than a given height, so a long list scrolls inside a sheet
 * instead of pushing the sheet past the screen.
 */
public class MyDragListView extends DragListView {

    private int maxHeight = -1;

    public MyDragListView(Context context) {
        super(context);
    }

    public MyDragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyDragListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Height in pixels; a negative value removes the limit.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight >= 0) {
            int mode = View.MeasureSpec.getMode(heightMeasureSpec);
            int size = View.MeasureSpec.getSize(heightMeasureSpec);
            if (mode == View.MeasureSpec.UNSPECIFIED || size > maxHeight) {
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
