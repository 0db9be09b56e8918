/*
 * Shows the search options as a sheet that slides down from the top and cannot be dragged. The
 * dialog is a TopSheetDialog whose content is a SearchTopView, and its top-sheet frame gets a
 * behaviour that ignores touches and nested scrolls. The sheet opens fully expanded with no peek
 * height. showSheet guards against opening it twice, and onDismiss clears that guard.
 */
package com.talvovo.devotion.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;

import com.talvovo.devotion.R;
import com.talvovo.devotion.ui.views.SearchTopView;
import com.techisfun.topsheet.TopSheetBehavior;
import com.techisfun.topsheet.TopSheetDialog;

public class SearchOptionsSheet extends AppCompatDialogFragment {
    /**
     * True from showSheet until the dialog is dismissed, so repeated calls do not show the
     * fragment twice.
     */
    private boolean shown;
    private TopSheetBehavior<FrameLayout> behavior;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new TopSheetDialog(getContext(), getTheme());
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(final Dialog dialog, int style) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // bind views
        SearchTopView layout = new SearchTopView(getContext());
        dialog.setContentView(layout);
        // The view's callback closes the sheet.
        layout.setCallback(this::dismiss);
        // set up the top sheet
        FrameLayout topSheet = dialog.findViewById(R.id.design_top_sheet);
        // The custom behaviour must be installed before from() reads it back, so the stored
        // behaviour is the non-draggable one.
        TopSheetBehavior.setBehavior(topSheet, new MyTopSheetBehaviour<FrameLayout>());
        behavior = TopSheetBehavior.from(topSheet);

        // A zero peek height plus the expanded state means the sheet is either fully open or gone.
        behavior.setPeekHeight(0);
        behavior.setState(TopSheetBehavior.STATE_EXPANDED);
    }

    public void showSheet(FragmentManager fm) {
        if (!shown) {
            shown = true;
            show(fm, getTag());
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        shown = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        behavior = null;
    }

    /**
     * Top-sheet behaviour with dragging turned off: each touch and nested-scroll hook below
     * declines or does nothing.
     */
    public static class MyTopSheetBehaviour<V extends View> extends TopSheetBehavior<V> {

        public MyTopSheetBehaviour() {
        }

        /**
         * This two-argument constructor lets the behaviour be created from layout attributes.
         */
        public MyTopSheetBehaviour(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void onStopNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View target) {
        }

        @Override
        public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, V child, MotionEvent event) {
            // ignore touches so the sheet can't be dragged
            return false;
        }

        @Override
        public boolean onTouchEvent(@NonNull CoordinatorLayout parent, V child, @NonNull MotionEvent event) {
            return false;
        }

        /**
         * Declining flings and scroll starts keeps scrolling content inside the sheet from moving
         * it.
         */
        @Override
        public boolean onNestedPreFling(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View target, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View target, int dx, int dy, @NonNull int[] consumed) {
        }

        @Override
        public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View directTargetChild, @NonNull View target, int axes) {
            return false;
        }
    }
}
