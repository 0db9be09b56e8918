package com.talvovo.devotion.ui.preference;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.talvovo.devotion.R;

/**
 * A check box row drawn as a radio button: a click checks it, and a click on a checked row
 * leaves it checked (the row's click listener still runs).
 */
public class RadioButtonPreference extends CheckBoxPreference {
    public RadioButtonPreference(Context context) {
        this(context, null);
    }

    public RadioButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_widget_radiobutton);
    }

    @Override
    protected void onClick() {
        if (!isChecked()) {
            super.onClick();
        }
    }
}
