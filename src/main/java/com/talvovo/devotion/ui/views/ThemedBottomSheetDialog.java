package com.talvovo.devotion.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.WindowManager;

import androidx.annotation.NonNull;

/**
 * Bottom sheet dialog that follows its activity's window: when the activity shows full screen
 * (system bars hidden) the sheet hides them too, so opening it does not bring the bars back.
 */
public class ThemedBottomSheetDialog extends BottomSheetDialog {

    public ThemedBottomSheetDialog(@NonNull Context context, int theme) {
        super(context, theme);
        Activity activity = findActivity(context);
        if (activity != null) {
            int flags = activity.getWindow().getAttributes().flags;
            setSystemBarsVisible((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
