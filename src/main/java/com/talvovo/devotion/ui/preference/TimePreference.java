/*
 * Lets the user pick an hour and minute in a TimePicker dialog and stores the choice as a long in
 * milliseconds. onSetInitialValue loads the stored or default value through setTime, and
 * onBindDialogView copies its hour and minute into the picker. A positive close turns the picked
 * time back into milliseconds and saves it through setTime, which also refreshes the summary.
 */
package com.talvovo.devotion.ui.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.talvovo.devotion.notification.AlarmReceiver;

import java.util.Calendar;

/**
 * A time of day picked in a dialog. The value is a time in milliseconds (a long) whose hour and
 * minute count; the summary shows it in the device's time format.
 */
public class TimePreference extends DialogPreference {
    /**
     * Only the hour and minute of this value are read back into the picker; the date part is not
     * used.
     */
    private long time;
    private TimePicker picker;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext());
        picker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        return picker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            long value = AlarmReceiver.calendarAt(picker.getCurrentHour(), picker.getCurrentMinute()).getTimeInMillis();
            // When a change listener rejects the value, the stored time and the summary stay as
            // they were.
            if (callChangeListener(value)) {
                setTime(value);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as an int and widened to long; a missing attribute gives 0.
        return (long) a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // A default that is not a Number also falls back to 0.
        long def = defaultValue instanceof Number ? ((Number) defaultValue).longValue() : 0L;
        setTime(restorePersistedValue ? getPersistedLong(def) : def);
    }

    private void setTime(long value) {
        time = value;
        persistLong(value);
        setSummary(DateFormat.getTimeFormat(getContext()).format(value));
    }
}
