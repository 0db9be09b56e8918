package com.talvovo.devotion.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands links, mail and text to other apps. Contexts that are not activities get
 * FLAG_ACTIVITY_NEW_TASK.
 */
public final class ShareUtils {

    private ShareUtils() {
    }

    public static void openLink(Context context, String link) {
        openUri(context, Uri.parse(link));
    }

    /**
     * Opens the uri with ACTION_VIEW; false when no installed app can open it.
     */
    public static boolean openUri(Context context, Uri uri) {
        return start(context, new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Opens a mail composer addressed to "to"; false when no mail app is installed.
     */
    public static boolean sendEmail(Context context, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        return start(context, intent);
    }

    /**
     * Shows the system chooser titled chooserTitle for plain text; subject may be null.
     */
    public static boolean shareText(Context context, String chooserTitle, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return start(context, Intent.createChooser(intent, chooserTitle));
    }

    private static boolean start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            timber.log.Timber.e(e);
            return false;
        }
    }
}
