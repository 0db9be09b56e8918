/*
 * Runs the notification settings screen. Each change becomes a stored setting or an alarm action
 * through AlarmReceiver, and other preferences get a readable summary. One static listener serves
 * every preference. bindListener attaches it and, for non-switch preferences, feeds it the stored
 * string once so the summary is right when the screen opens. The test entry appears only in debug
 * mode.
 */
package com.talvovo.devotion.ui.fragments;

import android.annotation.TargetApi;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.text.TextUtils;

import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.data.settings.AppPrefs;
import com.talvovo.devotion.notification.AlarmReceiver;
import com.talvovo.devotion.ui.preference.TimePreference;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NotificationPreferencesFragment extends PreferenceFragment {
    /**
     * Created once in the static block. It keeps no fragment state and takes its Context from the
     * preference passed in.
     */
    private static Preference.OnPreferenceChangeListener notificationChangeListener;

    static {
        notificationChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                String stringValue = value.toString();

                if (preference instanceof TimePreference) {
                    // The value is parsed as a long, so a non-numeric string throws
                    // NumberFormatException. The time is stored before rescheduleAlarm is called.
                    AppPrefs.NotificationPrefs.setNotificationTime(Long.parseLong(stringValue));
                    AlarmReceiver.rescheduleAlarm(preference.getContext());
                } else if (preference instanceof RingtonePreference) {
                    // An empty URI string means silent. bindListener also passes an empty string
                    // when nothing is stored, so the summary then starts as silent.
                    if (TextUtils.isEmpty(stringValue)) {
                        preference.setSummary(R.string.pref_notifications_silent);
                    } else {
                        Ringtone ringtone = RingtoneManager.getRingtone(
                                preference.getContext(), Uri.parse(stringValue));

                        // getRingtone can return null for a URI it cannot resolve, and in that
                        // case the summary is cleared.
                        preference.setSummary(ringtone == null ? null : ringtone.getTitle(preference.getContext()));
                    }
                } else if (preference instanceof SwitchPreference) {
                    boolean switchValue = (Boolean) value;

                    switch (preference.getKey()) {
                        case "app_notifications_switch":
                            if (switchValue) {
                                // The flag from isNotificationsEnabled() is passed as the
                                // battery-saver argument; bindListener uses the same call to pick
                                // the mode title.
                                boolean batterySaver = AppPrefs.NotificationPrefs.isNotificationsEnabled();
                                AlarmReceiver.scheduleAlarm(preference.getContext(), batterySaver, true);
                            } else {
                                AlarmReceiver.cancelAlarm(preference.getContext());
                            }
                            break;
                        case "app_notifications_mode":
                            // Hands the new mode to AlarmReceiver and retitles the switch to match
                            // the new state.
                            AlarmReceiver.setBatterySaverMode(preference.getContext(), switchValue);

                            preference.setTitle(switchValue ?
                                    R.string.pref_notifications_mode_battery_saver :
                                    R.string.pref_notifications_mode_alarm);
                            break;
                    }
                } else {
                    preference.setSummary(stringValue);
                }
                // Every change is accepted, including keys the switch statement does not handle.
                return true;
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_notification);
        setHasOptionsMenu(false);

        // In builds where App.isDebugMode() is false, this removes the test entry from the screen
        // before any listener is bound.
        setupTestPreference();

        /* Ringtone selector*/
        bindListener(findPreference("app_notifications_ringtone"), notificationChangeListener);

        /* Notification enabling / disabling */
        bindListener(findPreference("app_notifications_switch"), notificationChangeListener);

        /* Notification mode: alarm or battery saver */
        bindListener(findPreference("app_notifications_mode"), notificationChangeListener);

        /* Notification time: no initial call, its value is a long */
        findPreference("app_notifications_time").setOnPreferenceChangeListener(notificationChangeListener);
    }

    private void setupTestPreference() {
        Preference pref = findPreference("app_notifications_test");
        if (App.isDebugMode()) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AlarmReceiver.showTestNotification(preference.getContext());
                    return true;
                }
            });
        } else {
            getPreferenceScreen().removePreference(pref);
        }
    }

    /**
     * A switch is not fed its stored value, because SharedPreferences.getString throws
     * ClassCastException for a key stored as a boolean; only the mode switch gets its title here.
     * Every other preference gets one immediate listener call with its stored string, or an empty
     * string when nothing is stored.
     */
    private static void bindListener(Preference preference, Preference.OnPreferenceChangeListener listener) {
        preference.setOnPreferenceChangeListener(listener);

        if (preference instanceof SwitchPreference) {
            switch (preference.getKey()) {
                case "app_notifications_mode":
                    boolean batterySaver = AppPrefs.NotificationPrefs.isNotificationsEnabled();
                    preference.setTitle(batterySaver ?
                            R.string.pref_notifications_mode_battery_saver :
                            R.string.pref_notifications_mode_alarm);
                    break;
            }
        } else {
            listener.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        }
    }
}
