package com.talvovo.views.progress;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * An indeterminate spinner that is shown while refreshing and gone otherwise.
 */
public class ProgressView extends ProgressBar {

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyle);
        setIndeterminate(true);
    }

    public void setRefreshing(boolean refreshing) {
        setVisibility(refreshing ? VISIBLE : GONE);
    }
}
