/*
 * Assigns VotdCard's icon, title, content, heading and TaskLayout fields by looking up each id in
 * the source view, and fails at once if an id is missing or has the wrong type. The heading view
 * is found once and used both as the field and as the click target. Its debounced listener calls
 * onCopyrightClicked, so fast repeat taps open the link only once.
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

public class VotdCard_ViewBinding implements Unbinder {

    public VotdCard_ViewBinding(final VotdCard target, View source) {

        target.ivIcon = Utils.findRequiredViewAsType(source, R.id.site_icon, "field 'ivIcon'", ImageView.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.site_title, "field 'tvTitle'", TextView.class);
        target.tvContent = Utils.findRequiredViewAsType(source, R.id.feed_content, "field 'tvContent'", TextView.class);
        View view = Utils.findRequiredView(source, R.id.feed_copyright, "field 'tvCopyright' and method 'onCopyrightClicked'");
        target.tvCopyright = Utils.castView(view, R.id.feed_copyright, "field 'tvCopyright'", TextView.class);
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
