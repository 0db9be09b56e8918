/*
 * Binds a PersonInfoView's title and content fields and routes content clicks to onClicked. unbind
 * undoes all of it. The target and the clicked view are kept in fields so that unbind can clear
 * them.
 */
package com.talvovo.devotion.ui.cards;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvovo.devotion.R;

public class PersonInfoView_ViewBinding implements Unbinder {
    private PersonInfoView target;
    private View view;

    public PersonInfoView_ViewBinding(final PersonInfoView target, View source) {
        this.target = target;

        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'tvTitle'", TextView.class);
        view = Utils.findRequiredView(source, R.id.content, "field 'tvContent' and method 'onClicked'");
        target.tvContent = Utils.castView(view, R.id.content, "field 'tvContent'", TextView.class);
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClicked(clicked);
            }
        });
    }

    @Override
    public void unbind() {
        // A second unbind throws, since the first one clears target at its end.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.tvTitle = null;
        target.tvContent = null;
        // Removing the listener means it no longer holds a reference to the target.
        view.setOnClickListener(null);
        view = null;
        target = null;
    }
}
