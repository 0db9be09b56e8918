package com.talvovo.devotion.util;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.talvovo.devotion.R;
import com.talvovo.devotion.notification.AlarmReceiver;

public final class NotificationHelper {
    /**
     * Uses API 26 classes; callers must check the SDK version first, as createChannels does.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void createNotificationChannel(@NonNull Context context, final int importance,
                                                  @NonNull final String channelId,
                                                  @StringRes int namesId, @StringRes int descriptionsId) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // Without a NotificationManager, no channel is created and nothing is reported.
        if (notificationManager == null)
            return;

        CharSequence name = context.getString(namesId);
        String description = context.getString(descriptionsId);
        // On API 26+, notifications must be posted to this channel id ("notify_verse") or they are
        // not shown.
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        channel.setDescription(description);

        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Create the NotificationChannels, but only on API 26+ because the NotificationChannel class is new
     * and not in the support library
     */
    public static void createChannels(@NonNull Context context) {
        // Re-creating an existing channel only updates its name and description, so calling this
        // on every start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            createNotificationChannel(context, NotificationManager.IMPORTANCE_DEFAULT, AlarmReceiver.CHANNEL_ID,
                    R.string.pref_notifications_header, R.string.pref_notifications_desc);
        }
    }
}
