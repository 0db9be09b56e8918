// Stand-in for the rarepebble colour picker library's observable colour (not served by a registry).
package com.rarepebble.colorpicker;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * The colour a picker edits. Besides the ARGB value it keeps hue, saturation, value and alpha, so
 * that dragging the saturation or value to zero does not lose the hue. Observers hear of every
 * change made through update or announced with notifyChanged.
 */
public class ObservableColor {
    private final float[] hsv = new float[3];
    private int alpha = 0xff;
    private int argb = Color.WHITE;
    private final List<ColorObserver> observers = new ArrayList<>();

    void addObserver(ColorObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    /** The colour as ARGB. */
    public int getColor() {
        return argb;
    }

    float getHue() {
        return hsv[0];
    }

    float getSaturation() {
        return hsv[1];
    }

    float getValue() {
        return hsv[2];
    }

    int getAlpha() {
        return alpha;
    }

    void set(int argb) {
        this.argb = argb;
        Color.colorToHSV(argb, hsv);
        alpha = Color.alpha(argb);
    }

    void update(float hue, float saturation, float value, int alpha) {
        hsv[0] = hue;
        hsv[1] = saturation;
        hsv[2] = value;
        this.alpha = alpha;
        argb = Color.HSVToColor(alpha, hsv);
        notifyChanged();
    }

    void notifyChanged() {
        for (ColorObserver observer : new ArrayList<>(observers)) {
            observer.updateColor(this);
        }
    }
}
