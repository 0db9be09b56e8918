// Stand-in for the rarepebble colour picker library's picker view (not served by a registry).
package com.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.Locale;

/**
 * A colour picker: a swatch of the current colour, bars for hue, saturation, value and alpha, and
 * a hex field. A change made by the user on a bar or in the field is passed to the observers;
 * setColor only shows a colour.
 */
public class ColorPickerLayout extends LinearLayout {
    private final ObservableColor color = new ObservableColor();
    private final View swatch;
    private final SeekBar hueBar;
    private final SeekBar saturationBar;
    private final SeekBar valueBar;
    private final SeekBar alphaBar;
    private final EditText hexField;
    private boolean updating;

    public ColorPickerLayout(Context context) {
        this(context, null);
    }

    public ColorPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        swatch = new View(context);
        addView(swatch, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));
        hueBar = addBar(360);
        saturationBar = addBar(100);
        valueBar = addBar(100);
        alphaBar = addBar(255);
        hexField = new EditText(context);
        hexField.setSingleLine(true);
        hexField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        addView(hexField, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        hexField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (updating) {
                    return;
                }
                // Six digits are RGB with full alpha, eight are ARGB; anything else waits for more.
                String text = s.toString();
                if (text.length() != 6 && text.length() != 8) {
                    return;
                }
                try {
                    long value = Long.parseLong(text, 16);
                    int argb = text.length() == 6 ? (int) (0xff000000L | value) : (int) value;
                    color.set(argb);
                    showColor(false);
                    color.notifyChanged();
                } catch (NumberFormatException e) {
                    // not a hex number: keep the colour
                }
            }
        });
        setColor(Color.WHITE);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private SeekBar addBar(int max) {
        SeekBar bar = new SeekBar(getContext());
        bar.setMax(max);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser || updating) {
                    return;
                }
                color.update(hueBar.getProgress(), saturationBar.getProgress() / 100f,
                        valueBar.getProgress() / 100f, alphaBar.getProgress());
                showColor(true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, dp(40)));
        return bar;
    }

    private void showColor(boolean updateHex) {
        updating = true;
        hueBar.setProgress(Math.round(color.getHue()));
        saturationBar.setProgress(Math.round(color.getSaturation() * 100));
        valueBar.setProgress(Math.round(color.getValue() * 100));
        alphaBar.setProgress(color.getAlpha());
        swatch.setBackgroundColor(color.getColor());
        if (updateHex) {
            hexField.setText(String.format(Locale.ENGLISH, "%08X", color.getColor()));
        }
        updating = false;
    }

    /** Adds an observer of the user's changes; adding the same one again has no effect. */
    public void addColorObserver(ColorObserver observer) {
        color.addObserver(observer);
    }

    public void setColor(int argb) {
        color.set(argb);
        showColor(true);
    }

    public int getColor() {
        return color.getColor();
    }

    /** Shows or hides the alpha bar. */
    public void showAlpha(boolean showAlpha) {
        alphaBar.setVisibility(showAlpha ? VISIBLE : GONE);
    }

    /** Shows or hides the hex field. */
    public void showHex(boolean showHex) {
        hexField.setVisibility(showHex ? VISIBLE : GONE);
    }
}
