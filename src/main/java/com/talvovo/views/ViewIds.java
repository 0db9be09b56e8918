package com.talvovo.views;

import android.view.View;

/**
 * Ids for views created in code, unique within the process and never clashing with aapt ids.
 */
public final class ViewIds {

    private ViewIds() {
    }

    public static int generateId() {
        return View.generateViewId();
    }
}
