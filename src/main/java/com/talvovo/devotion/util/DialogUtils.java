/*
 * Shows simple alert dialogs and debug-only toasts. The message helpers resolve a string resource
 * or take text directly and all funnel into showDialog, which builds a cancelable dialog titled
 * with the app name. Each helper returns silently on a null activity.
 */
package com.talvovo.devotion.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import com.talvovo.devotion.App;
import com.talvovo.devotion.R;

public final class DialogUtils {

  public static void showMessageRes(Activity context, int resIdMsg) {
    if (context == null) return;
    showMessage(context, context.getString(resIdMsg));
  }

  public static void showMessageResWithListener(Activity context, int resIdMsg,
                                                DialogInterface.OnClickListener listener) {
    if (context == null) return;
    showDialog(context, context.getString(resIdMsg), listener);
  }

  public static void showMessage(Activity context, String msg) {
    if (context == null) return;
    showDialog(context, msg, null);
  }

  /**
   * The dialog always has OK and Cancel; with a null listener OK just dismisses, and Cancel never
   * calls back.
   */
  public static void showDialog(Activity context, String msg, DialogInterface.OnClickListener listener) {
    if (context == null) return;
    final AlertDialog.Builder builder = new AlertDialog.Builder(context)
        .setTitle(R.string.app_name)
        .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, null)
            .setCancelable(true);
    builder.create().show();
  }

  /**
   * Creates and displays a Toast. Don't create toast unless in debug mode.
   */
  public static void postToast(Handler handler, final String message) {
    // Outside debug mode nothing is posted, so release builds show no toast.
    if (App.isDebugMode())
      handler.post(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(App.getInstance(), message, Toast.LENGTH_SHORT).show();
        }
      });
  }
}
