/*
 * Connects WidgetVerseConfigureActivity's annotated fields and click handlers to views found under
 * the source view. The constructor looks up the preview, tab layout, pager and save button, each
 * of which must exist in the layout. It routes clicks on the save and cancel views to saveClicked
 * and cancelClicked through ButterKnife's debouncing listener, which drops repeat clicks that
 * arrive in quick succession.
 */
package com.talvovo.devotion.ui.activities;

import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.talvovo.devotion.R;
import com.talvovo.devotion.ui.views.AutoResizeTextView;

public final class WidgetVerseConfigureActivity_ViewBinding implements Unbinder {

    public WidgetVerseConfigureActivity_ViewBinding(final WidgetVerseConfigureActivity target, View source) {
        target.preview = Utils.findRequiredViewAsType(source, R.id.preview, "field 'preview'", AutoResizeTextView.class);
        target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tabLayout'", TabLayout.class);
        target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", ViewPager.class);

        View view;

        // The save view serves both as the save field and as the trigger for saveClicked, so one
        // lookup feeds both.
        view = Utils.findRequiredView(source, R.id.save, "field 'save' and method 'saveClicked'");
        target.save = Utils.castView(view, R.id.save, "field 'save'", Button.class);
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.saveClicked(p0);
            }
        });

        view = Utils.findRequiredView(source, R.id.cancel, "method 'cancelClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.cancelClicked(p0);
            }
        });
    }

    @Override
    public void unbind() {
        // Nothing to release.
    }
}
