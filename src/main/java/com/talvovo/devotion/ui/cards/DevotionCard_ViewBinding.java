/*
 * Wires a DevotionCard to its inflated layout. Each annotated field is looked up by id in the
 * source view and assigned, and the heading view also gets a click listener that calls
 * onCopyrightClicked. The lookups are required, so a missing id or a wrong view type fails during
 * binding, not later.
 */
package com.talvovo.devotion.ui.cards;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvovo.devotion.R;
import com.talvovo.devotion.ui.views.TaskLayout;

public class DevotionCard_ViewBinding implements Unbinder {

    public DevotionCard_ViewBinding(final DevotionCard target, View source) {

        target.ivIcon = Utils.findRequiredViewAsType(source, R.id.site_icon, "field 'ivIcon'", ImageView.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.site_title, "field 'tvTitle'", TextView.class);
        target.tvContent = Utils.findRequiredViewAsType(source, R.id.feed_content, "field 'tvContent'", TextView.class);
        View view = Utils.findRequiredView(source, R.id.feed_copyright, "field 'tvCopyright' and method 'onCopyrightClicked'");
        target.tvCopyright = Utils.castView(view, R.id.feed_copyright, "field 'tvCopyright'", TextView.class);
        // The debouncing listener ignores a click that follows another too quickly, so a double
        // tap opens the link once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onCopyrightClicked(clicked);
            }
        });
        target.taskLayout = Utils.findRequiredViewAsType(source, R.id.task_layout, "field 'taskLayout'", TaskLayout.class);
    }

    @Override
    public void unbind() {
    }
}
