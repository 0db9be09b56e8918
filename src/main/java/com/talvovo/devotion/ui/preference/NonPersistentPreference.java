/*
 * A preference row that never writes a value to storage, because both constructors turn
 * persistence off as soon as the superclass is built.
 */
package com.talvovo.devotion.ui.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A clickable row that stores no value.
 */
public class NonPersistentPreference extends Preference {
    public NonPersistentPreference(Context context) {
        super(context);
        setPersistent(false);
    }

    public NonPersistentPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(false);
    }
}
