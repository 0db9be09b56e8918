/*
 * Tests the daily verse alarm from both sides. On the settings side, the notification switch and
 * time preferences cancel, set and move the AlarmManager alarm. On the other side, AlarmReceiver
 * reads a saved verse feed and posts it as a notification. The alarm is read back through
 * ShadowAlarmManager, the settings screen is driven with the SettingsScreensTest open, fragmentOf
 * and click helpers, and the main looper is idled after actions so posted work runs before the
 * checks.
 */
package com.talvovo.devotion.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.talvovo.devotion.data.feeds.Feed;
import com.talvovo.devotion.data.settings.AppPrefs;
import com.talvovo.devotion.ui.activities.SettingsActivity;
import com.talvovo.devotion.ui.activities.SettingsScreensTest;
import com.talvovo.devotion.ui.fragments.NotificationPreferencesFragment;
import com.talvovo.devotion.util.BookPaths;
import com.talvovo.devotion.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

/**
 * The daily verse alarm: its settings and the notification it posts.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationAlarmTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void switchSchedulesAndCancelsAndTimeReschedules() {
        // the app start schedules it, at the default time
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // The trigger time equals the value kept in NotificationPrefs, which the time dialog below
        // overwrites.
        assertEquals(AppPrefs.NotificationPrefs.getNotificationTime(), alarm.getTriggerAtMs());

        SettingsActivity settings = SettingsScreensTest.open(NotificationPreferencesFragment.class).get();
        PreferenceFragment fragment = SettingsScreensTest.fragmentOf(settings);
        // The first click turns the switch off and no alarm is left; the second turns it on and an
        // alarm is set again.
        SettingsScreensTest.click(fragment, fragment.findPreference("app_notifications_switch"));
        assertNull(alarms.getNextScheduledAlarm());
        SettingsScreensTest.click(fragment, fragment.findPreference("app_notifications_switch"));
        assertNotNull(alarms.getNextScheduledAlarm());

        SettingsScreensTest.click(fragment, fragment.findPreference("app_notifications_time"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker is found by walking the dialog's view tree from its decor view.
        TimePicker picker = findPicker(dialog.getWindow().getDecorView());
        // Hour 6 and minute 45 are set before OK is pressed.
        picker.setCurrentHour(6);
        picker.setCurrentMinute(45);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets whatever the OK click posted run before the saved time and the alarm are read.
        ShadowLooper.idleMainLooper();

        // The saved time is read back in the default time zone; it must be 06:45 and the next
        // alarm must trigger at that same millisecond.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(AppPrefs.NotificationPrefs.getNotificationTime());
        assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, at.get(Calendar.MINUTE));
        assertEquals(at.getTimeInMillis(), alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    /**
     * Depth-first search: the view itself if it is a TimePicker, else the first picker found among
     * a group's children in order, or null when there is none below.
     */
    private static TimePicker findPicker(android.view.View view) {
        if (view instanceof TimePicker) {
            return (TimePicker) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TimePicker picker = findPicker(group.getChildAt(i));
                if (picker != null) {
                    return picker;
                }
            }
        }
        return null;
    }

    @Test
    public void receiverPostsTheVerseOfTheDay() {
        // The feed holds the verse text, the reference "John 3:16" and the version NIV, and is
        // saved as JSON in the feeds directory.
        Feed verse = new Feed(Locale.ENGLISH, false, "en", "NIV", "For God so loved the world",
                "John 3:16", "NIV", "", "", "https://www.biblegateway.com/");
        FileUtils.writeText(new File(BookPaths.getFeedsDir(), "biblegateway.info.verse"), new Gson().toJson(verse));

        // The receiver is called directly with the verse alarm action rather than through a
        // broadcast.
        new AlarmReceiver().onReceive(context, new Intent(context, AlarmReceiver.class)
                .setAction(AlarmReceiver.ACTION_VERSE_ALARM));
        ShadowLooper.idleMainLooper();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, on the notify_verse channel, whose title joins reference and
        // version in brackets and whose text is the verse.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("notify_verse", notification.getChannelId());
        assertEquals("John 3:16 (NIV)", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("For God so loved the world", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // alarm mode sets the next day's alarm
        assertTrue(alarms.getNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis());
    }
}
