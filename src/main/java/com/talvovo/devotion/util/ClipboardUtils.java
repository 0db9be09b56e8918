/*
 * Copies plain text to the system clipboard under the given label and confirms it to the user with
 * a short toast.
 */
package com.talvovo.devotion.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import com.talvovo.devotion.App;
import com.talvovo.devotion.R;

public final class ClipboardUtils {

    public static void copyToClipboard(String label, String text) {
        Context context = App.getInstance();
        ClipboardManager cm = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(label, text));
        // The toast always shows, using the application context rather than an activity.
        Toast.makeText(context, R.string.msg_text_copied_to_clip_board, Toast.LENGTH_SHORT).show();
    }
}
