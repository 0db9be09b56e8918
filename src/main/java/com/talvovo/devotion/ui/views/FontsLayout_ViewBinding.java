/*
 * Binds FontsLayout's progressView, tabLayout and listView fields to views found by id in the
 * source view, using Butter Knife's required-view lookup. unbind does nothing, so the fields keep
 * their view references.
 */
package com.talvovo.devotion.ui.views;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.talvovo.devotion.R;
import com.talvovo.views.progress.ProgressView;

public class FontsLayout_ViewBinding implements Unbinder {
    public FontsLayout_ViewBinding(FontsLayout target, View source) {
        target.progressView = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progressView'", ProgressView.class);
        target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tabLayout'", TabLayout.class);
        target.listView = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'listView'", ListView.class);
    }

    @Override
    public void unbind() {

    }
}
