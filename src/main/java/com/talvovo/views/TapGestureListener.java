package com.talvovo.views;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that tells a tap from a long press on the view it is set on. Set it with
 * View.setOnTouchListener; subclasses override onTap and onLongPress.
 */
public abstract class TapGestureListener implements View.OnTouchListener {

    private GestureDetector detector;
    private View touchedView;

    public TapGestureListener() {
    }

    public void onTap(View v) {
    }

    public void onLongPress(View v) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (detector == null) {
            detector = new GestureDetector(v.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    onTap(touchedView);
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    TapGestureListener.this.onLongPress(touchedView);
                }
            });
        }
        touchedView = v;
        return detector.onTouchEvent(event);
    }
}
