package com.talvovo.devotion.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.talvovo.devotion.R;
import com.talvovo.devotion.dailybibleverse.DevotionItem;
import com.talvovo.devotion.dailybibleverse.FeedLoader;
import com.talvovo.devotion.data.settings.AppPrefs;
import com.talvovo.devotion.data.style.IntCursor;
import com.talvovo.devotion.util.HtmlUtils;

import java.util.Calendar;

/**
 * Daily verse alarm. The alarm fires at the time of AppPrefs.NotificationPrefs; the receiver then
 * loads the verse of the day from the first enabled feed and posts it on channel "notify_verse".
 * In battery saver mode the alarm is an inexact daily repeating one; in alarm mode it is an exact
 * one-shot that is set again for the next day each time it fires.
 */
public class AlarmReceiver extends BroadcastReceiver {
    public static final String ACTION_VERSE_ALARM = "com.talvovo.devotion.action.VERSE_ALARM";
    public static final String CHANNEL_ID = "notify_verse";
    public static final int NOTIFICATION_ID = 1001;
    private static final int REQUEST_CODE = 1001;

    /**
     * Called on every app start: sets the alarm when notifications are switched on and none is
     * pending yet.
     */
    public static void schedule(Context context) {
        if (AppPrefs.NotificationPrefs.isSwitchEnabled()) {
            scheduleAlarm(context, AppPrefs.NotificationPrefs.isNotificationsEnabled(), false);
        }
    }

    /**
     * Sets the alarm again at the stored time, e.g. after the time was changed.
     */
    public static void rescheduleAlarm(Context context) {
        if (AppPrefs.NotificationPrefs.isSwitchEnabled()) {
            scheduleAlarm(context, AppPrefs.NotificationPrefs.isNotificationsEnabled(), true);
        }
    }

    /**
     * @param batterySaver inexact daily repeating alarm when true, exact alarm when false
     * @param replace      when false, an alarm that is already pending is kept as it is
     */
    public static void scheduleAlarm(Context context, boolean batterySaver, boolean replace) {
        if (!replace && alarmIntent(context, PendingIntent.FLAG_NO_CREATE) != null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        PendingIntent pendingIntent = alarmIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
        long time = AppPrefs.NotificationPrefs.getNotificationTime();
        if (batterySaver) {
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
    }

    public static void cancelAlarm(Context context) {
        PendingIntent pendingIntent = alarmIntent(context, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
        pendingIntent.cancel();
    }

    /**
     * The mode switch is stored by its preference; a running alarm is set again in the new mode.
     */
    public static void setBatterySaverMode(Context context, boolean batterySaver) {
        if (AppPrefs.NotificationPrefs.isSwitchEnabled()) {
            scheduleAlarm(context, batterySaver, true);
        }
    }

    /**
     * Today at the given hour and minute, seconds cleared.
     */
    public static Calendar calendarAt(int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static void showTestNotification(Context context) {
        postVerse(context.getApplicationContext(), null);
    }

    private static PendingIntent alarmIntent(Context context, int flags) {
        Intent intent = new Intent(context, AlarmReceiver.class).setAction(ACTION_VERSE_ALARM);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flags);
    }

    /**
     * Position of the first enabled feed site, as FeedLoader.startLoad numbers them.
     */
    private static int verseFeedPosition() {
        if (AppPrefs.FeedPrefs.isBibleGatewayVerseEnabled()) return 0;
        if (AppPrefs.FeedPrefs.isHeartLightVerseEnabled()) return 1;
        if (AppPrefs.FeedPrefs.isChristianityVerseEnabled()) return 2;
        if (AppPrefs.FeedPrefs.isDailyBibleVerseEnabled()) return 3;
        if (AppPrefs.FeedPrefs.isDailyVersesVerseEnabled()) return 4;
        return 0;
    }

    /**
     * Loads the verse of the day (the cached one when there is one) and posts it; pending, when
     * given, is finished once the notification is out.
     */
    private static void postVerse(final Context context, final PendingResult pending) {
        IntCursor request = new IntCursor(true, true);
        request.setPosition(verseFeedPosition());
        FeedLoader.startLoad(request, new FeedLoader.LoadListener() {
            @Override
            public void onLoaded(IntCursor request, DevotionItem item) {
                if (item != null && !TextUtils.isEmpty(item.title)) {
                    notifyVerse(context, item);
                }
                if (pending != null) {
                    pending.finish();
                }
            }

            @Override
            public void onError(IntCursor request) {
                if (pending != null) {
                    pending.finish();
                }
            }
        });
    }

    static void notifyVerse(Context context, DevotionItem item) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        CharSequence text = HtmlUtils.fromHtml(item.source.text);
        String title = TextUtils.isEmpty(item.versionCode) ? item.title
                : String.format("%s (%s)", item.title, item.versionCode);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_verse)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, flags));
        }
        int defaults = 0;
        String ringtone = AppPrefs.NotificationPrefs.getRingtone();
        if (!TextUtils.isEmpty(ringtone)) {
            builder.setSound(Uri.parse(ringtone));
        }
        if (AppPrefs.NotificationPrefs.isVibrateEnabled()) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        builder.setDefaults(defaults);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            schedule(context);
            return;
        }
        if (!ACTION_VERSE_ALARM.equals(action) || !AppPrefs.NotificationPrefs.isSwitchEnabled()) {
            return;
        }
        // An exact alarm fires once: set it for the next day.
        if (!AppPrefs.NotificationPrefs.isNotificationsEnabled()) {
            scheduleAlarm(context, false, true);
        }
        postVerse(context.getApplicationContext(), goAsync());
    }
}
