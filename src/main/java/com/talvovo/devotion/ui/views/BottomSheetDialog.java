/*
 * Puts any content set on the dialog inside a full-screen CoordinatorLayout whose sheet child is
 * moved by a hideable MyBottomSheetBehavior. Every setContentView overload goes through
 * wrapInSheet. That method builds a fresh coordinator, a full-size view that cancels on click, and
 * the sheet holding the content, and it creates the behavior that onStart later checks. Hiding the
 * sheet by dragging triggers cancel through the behavior callback. setSystemBarsVisible stores a
 * flag that applySystemBars turns into window and system-UI flags, right away and again in
 * onCreate.
 */
package com.talvovo.devotion.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.talvovo.devotion.R;

/**
 * Dialog that shows its content in a bottom sheet: a CoordinatorLayout holding a FrameLayout
 * (R.id.design_bottom_sheet) driven by a MyBottomSheetBehavior. A touch outside the sheet or
 * dragging it away cancels the dialog.
 */
public class BottomSheetDialog extends AppCompatDialog {

    /**
     * Null until setContentView is called; each call replaces it with the behavior of the new
     * sheet.
     */
    private MyBottomSheetBehavior<FrameLayout> behavior;
    private boolean systemBarsVisible = true;

    public BottomSheetDialog(@NonNull Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            // A full-screen window lets the coordinator, and with it the touch-outside view, span
            // the whole screen.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Applies the stored visibility choice now that the window is set up, including a choice
        // made before onCreate ran.
        applySystemBars();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A dialog that was hidden by a drag and is then shown again would otherwise open with its
        // sheet still hidden; collapsing the sheet brings it back.
        if (behavior != null && behavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(wrapInSheet(layoutResID, null, null));
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(wrapInSheet(0, view, null));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(wrapInSheet(0, view, params));
    }

    /**
     * With false the dialog window hides the status and navigation bars, as the reader does in
     * full screen; with true they stay.
     */
    public void setSystemBarsVisible(boolean visible) {
        this.systemBarsVisible = visible;
        applySystemBars();
    }

    private void applySystemBars() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        if (systemBarsVisible) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    private View wrapInSheet(int layoutResId, View view, ViewGroup.LayoutParams params) {
        Context context = getContext();
        CoordinatorLayout coordinator = new CoordinatorLayout(context);
        // The coordinator is passed as parent only to resolve layout params; attachToRoot is
        // false, so the view is added to the sheet further down.
        if (view == null && layoutResId != 0) {
            view = LayoutInflater.from(context).inflate(layoutResId, coordinator, false);
        }

        // Added before the sheet, so it lies beneath the sheet and fills the coordinator.
        View touchOutside = new View(context);
        touchOutside.setOnClickListener(v -> {
            // The isShowing check keeps a click from cancelling a dialog that is no longer shown.
            if (isShowing()) {
                cancel();
            }
        });
        coordinator.addView(touchOutside, new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout sheet = new FrameLayout(context);
        sheet.setId(R.id.design_bottom_sheet);
        // The sheet takes the theme's colorBackground, or white when the theme has none; recycle
        // returns the TypedArray once the colour has been read.
        TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        sheet.setBackgroundColor(attributes.getColor(0, Color.WHITE));
        attributes.recycle();
        CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        behavior = new MyBottomSheetBehavior<>();
        // Hideable lets a drag reach STATE_HIDDEN, and the callback below turns that state into
        // cancel.
        behavior.setHideable(true);
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    cancel();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
        lp.setBehavior(behavior);
        // Without explicit params, addView uses the view's own layout params.
        if (params == null) {
            sheet.addView(view);
        } else {
            sheet.addView(view, params);
        }
        coordinator.addView(sheet, lp);
        return coordinator;
    }
}
