// Stand-in for the RightSheetDialog of the vendored right-sheet library (not served): a dialog that
// shows its content in a FrameLayout R.id.design_right_sheet along the right edge, driven by a
// RightSheetBehavior. Touching outside or dragging the sheet away cancels it; the system bars can
// be hidden for a full-screen reader.
package com.techisfun.rightsheet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.talvovo.devotion.R;

public class RightSheetDialog extends AppCompatDialog {

    private boolean systemBarsVisible = true;

    public RightSheetDialog(Context context) {
        super(context, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        setSystemBarsVisible(systemBarsVisible);
    }

    public void setSystemBarsVisible(boolean visible) {
        systemBarsVisible = visible;
        Window window = getWindow();
        if (window == null) {
            return;
        }
        if (visible) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void setContentView(View view) {
        CoordinatorLayout coordinator = new CoordinatorLayout(getContext());
        View outside = new View(getContext());
        outside.setOnClickListener(v -> cancel());
        coordinator.addView(outside, new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout sheet = new FrameLayout(getContext());
        sheet.setId(R.id.design_right_sheet);
        TypedArray attrs = getContext().obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        sheet.setBackgroundColor(attrs.getColor(0, 0xffffffff));
        attrs.recycle();
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.END;
        RightSheetBehavior<FrameLayout> behavior = new RightSheetBehavior<>();
        behavior.setHiddenListener(this::cancel);
        params.setBehavior(behavior);
        sheet.addView(view);
        coordinator.addView(sheet, params);
        super.setContentView(coordinator);
    }
}
