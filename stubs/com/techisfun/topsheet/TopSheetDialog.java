// Stand-in for the TopSheetDialog of the vendored AndroidTopSheet library (not served): a dialog
// whose content hangs from the top of the screen in a FrameLayout R.id.design_top_sheet with a
// TopSheetBehavior. Touching outside the sheet or dragging it up cancels the dialog.
package com.techisfun.topsheet;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.talvovo.devotion.R;

public class TopSheetDialog extends AppCompatDialog {

    public TopSheetDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.TOP);
        }
    }

    @Override
    public void setContentView(View view) {
        CoordinatorLayout coordinator = new CoordinatorLayout(getContext());
        View outside = new View(getContext());
        // In this stub any click on the full-screen view behind the sheet cancels the dialog,
        // without first checking setCancelable or setCanceledOnTouchOutside.
        outside.setOnClickListener(v -> cancel());
        coordinator.addView(outside, new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout sheet = new FrameLayout(getContext());
        sheet.setId(R.id.design_top_sheet);
        TypedArray attrs = getContext().obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        sheet.setBackgroundColor(attrs.getColor(0, 0xffffffff));
        attrs.recycle();
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        TopSheetBehavior<FrameLayout> behavior = new TopSheetBehavior<>();
        behavior.setHiddenListener(this::cancel);
        params.setBehavior(behavior);
        sheet.addView(view);
        coordinator.addView(sheet, params);
        super.setContentView(coordinator);
    }
}
