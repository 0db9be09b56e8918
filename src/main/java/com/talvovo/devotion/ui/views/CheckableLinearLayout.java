/*
 * A LinearLayout that is itself Checkable. setChecked records the state, pushes it down to
 * Checkable descendants and asks for a drawable-state refresh. onCreateDrawableState adds
 * state_checked while the row is checked, so state selectors on the row react to it.
 */
package com.talvovo.devotion.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A list row that can be checked. The checked state is passed on to the Checkable children (the
 * row's CheckBox) and to the drawable state.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private boolean checked;

    public CheckableLinearLayout(Context context) {
        super(context);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        // The field must be set before refreshDrawableState, because that call runs
        // onCreateDrawableState, which reads it.
        this.checked = checked;
        setChildrenChecked(this, checked);
        refreshDrawableState();
    }

    private static void setChildrenChecked(ViewGroup group, boolean checked) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // The search stops at the first Checkable on each branch: a Checkable ViewGroup gets
            // the state, but its own children are not visited.
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(checked);
            } else if (child instanceof ViewGroup) {
                setChildrenChecked((ViewGroup) child, checked);
            }
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so that mergeDrawableStates has room to add state_checked.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }
}
