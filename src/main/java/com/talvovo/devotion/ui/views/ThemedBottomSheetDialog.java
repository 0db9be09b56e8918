package com.talvovo.devotion.ui.views;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.talvovo.devotion.permissions.PermissionHelper;

/**
 * Bottom sheet dialog that follows its activity's window: when the activity shows full screen
 * (system bars hidden) the sheet hides them too, so opening it does not bring the bars back.
 */
public class ThemedBottomSheetDialog extends BottomSheetDialog {

    public ThemedBottomSheetDialog(@NonNull Context context, int theme) {
        super(context, theme);
        Activity activity = PermissionHelper.findActivity(context);
        if (activity != null) {
            int flags = activity.getWindow().getAttributes().flags;
            setSystemBarsVisible((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);
        }
    }
}
