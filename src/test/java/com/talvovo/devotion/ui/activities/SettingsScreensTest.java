/*
 * Robolectric tests drive the settings activity: its list of headers, the dark-theme switch,
 * picking a background picture, a feed language change and the credit rows. The public static
 * helpers open the activity straight at one fragment, find the PreferenceFragment it shows, and
 * click a preference through its list row so the normal click handling runs. Several tests check
 * stored preferences through AppPrefs after the click, along with the intents or dialogs that
 * result.
 */
package com.talvovo.devotion.ui.activities;

import com.talvovo.devotion.MainTestHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talvovo.devotion.R;
import com.talvovo.devotion.data.settings.AppPrefs;
import com.talvovo.devotion.storage.providers.SearchTestBibles;
import com.talvovo.devotion.ui.fragments.FeedPreferencesFragment;
import com.talvovo.devotion.ui.fragments.SetContributePreferenceFragment;
import com.talvovo.devotion.ui.fragments.SetCreditPreferenceFragment;
import com.talvovo.devotion.ui.fragments.SetGeneralPreferenceFragment;
import com.talvovo.devotion.ui.fragments.SetThemePreferenceFragment;
import com.talvovo.devotion.ui.fragments.NotificationPreferencesFragment;
import com.talvovo.devotion.ui.preference.CreditDialogFragment;
import com.talvovo.devotion.util.ThemeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The settings screen: headers, theme, background picture, feeds and credits.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * EXTRA_SHOW_FRAGMENT makes the PreferenceActivity show the named fragment instead of the
     * header list. Idling afterwards lets the fragment transaction finish before the caller looks
     * for it.
     */
    public static ActivityController<SettingsActivity> open(Class<? extends Fragment> fragment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    public static PreferenceFragment fragmentOf(Activity activity) {
        // Returns the first PreferenceFragment the activity's fragment manager holds, or null when
        // none is attached.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragment) {
                return (PreferenceFragment) fragment;
            }
        }
        return null;
    }

    /** Clicks the row of the preference as a user would. */
    public static void click(PreferenceFragment fragment, Preference preference) {
        // Looks for the adapter position whose item is this very preference object (identity, not
        // key), builds that row's view and clicks it. A preference not in the current list, such
        // as one inside an unopened nested screen, raises the AssertionError.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("not shown: " + preference.getKey());
    }

    @Test
    public void eachHeaderOpensItsScreen() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.getListView();
        // Builds the list's rows so the item clicks below have views to act on.
        shadowOf(list).populateItems();
        // Header order paired with a preference key that must appear on the screen each header
        // opens.
        String[][] expected = {
                {SetGeneralPreferenceFragment.class.getName(), "pref_general_screen_on"},
                {SetThemePreferenceFragment.class.getName(), "opt_theme_dark"},
                {NotificationPreferencesFragment.class.getName(), "app_notifications_switch"},
                {FeedPreferencesFragment.class.getName(), "opt_verse_bible_gateway"},
                {SetContributePreferenceFragment.class.getName(), "opt_contribute_rate"},
                {SetCreditPreferenceFragment.class.getName(), "credit_bibles"}};
        assertEquals(expected.length, list.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            // The position doubles as the row id for the click.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            ShadowLooper.idleMainLooper();
            PreferenceFragment screen = fragmentOf(settings);
            assertEquals(expected[i][0], screen.getClass().getName());
            assertNotNull(expected[i][1], screen.findPreference(expected[i][1]));
            // Back returns to the header list before the next header is clicked.
            settings.onBackPressed();
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void switchingToDarkRecreatesWithTheDarkTheme() {
        ActivityController<SettingsActivity> controller = open(SetThemePreferenceFragment.class);
        SettingsActivity before = controller.get();
        // The screen starts in the light theme before the switch.
        assertEquals(R.style.AppTheme_Light, ThemeUtils.resolveThemeAttr(before, R.attr.themeName).resourceId);
        PreferenceFragment fragment = fragmentOf(before);
        click(fragment, fragment.findPreference("opt_theme_dark"));
        // Idles 10 ms so the posted recreate runs; the controller then holds a new activity
        // instance.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        assertTrue(AppPrefs.ThemePrefs.isDarkTheme());
        SettingsActivity after = controller.get();
        assertNotSame(before, after);
        assertEquals(R.style.AppTheme_Dark, ThemeUtils.resolveThemeAttr(after, R.attr.themeName).resourceId);
    }

    @Test
    public void pickedPictureIsStoredAsTheBackground() throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A real 4×3 PNG, so the picked file can be stored as a picture.
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SettingsActivity settings = open(SetThemePreferenceFragment.class).get();
        PreferenceFragment fragment = fragmentOf(settings);
        Preference picture = fragment.findPreference("opt_theme_background_picture");
        click(fragment, picture);
        // The preference starts a chooser for a result. receiveResult answers it with the
        // picture's file URI.
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        assertTrue(AppPrefs.ThemePrefs.isBackgroundPicture());
        File stored = AppPrefs.ThemePrefs.getBackgroundPictureFile();
        // The stored copy keeps the picked name, and the background mode holds its absolute path.
        assertEquals("picked.png", stored.getName());
        assertTrue(stored.exists());
        assertEquals(stored.getAbsolutePath(), AppPrefs.ThemePrefs.getBackgroundMode());
        assertEquals(settings.getString(R.string.pref_theme_background_picture), picture.getSummary().toString());
    }

    @Test
    public void feedLanguageChangeRebuildsThatSitesVersions() throws Exception {
        // a German Bible on the device adds its language to every site's list
        MainTestHost.installBible();
        SearchTestBibles.installSecondBible();
        SettingsActivity settings = open(FeedPreferencesFragment.class).get();
        PreferenceFragment fragment = fragmentOf(settings);
        // The feed screen registers exactly one listener on the activity; the end of the test
        // checks it goes away with the fragment.
        assertEquals(1, settings.listeners.size());
        // Clicking the Bible Gateway row brings up its language and version preferences, which are
        // looked up next.
        click(fragment, fragment.findPreference("opt_verse_bible_gateway"));
        ListPreference language = (ListPreference) fragment.findPreference("feed_bible_gateway_language");
        ListPreference version = (ListPreference) fragment.findPreference("feed_bible_gateway_version");
        List<CharSequence> before = new ArrayList<>(java.util.Arrays.asList(version.getEntryValues()));

        CharSequence[] codes = language.getEntryValues();
        // Picks an entry other than "EN" so the value really changes. If the first code is "EN",
        // index 1 is picked; otherwise index 0.
        int pick = "EN".equals(codes[0].toString()) ? 1 : 0;
        click(fragment, language);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking a row in the language dialog selects that entry, as a user's tap would.
        dialog.getListView().performItemClick(null, pick, pick);
        ShadowLooper.idleMainLooper();

        assertEquals(codes[pick].toString(), language.getValue());
        List<CharSequence> after = java.util.Arrays.asList(version.getEntryValues());
        assertFalse(after.isEmpty());
        // The version list was rebuilt for the new language, and the stored version was reset to
        // its first entry.
        assertFalse(before.equals(after));
        assertEquals(after.get(0).toString(), AppPrefs.FeedPrefs.getBibleGatewayVersion());

        // back returns to the top level; the screen's one back listener goes with it
        settings.onBackPressed();
        // The top-level feeds key is found again and the activity keeps running, so back stayed
        // inside the settings.
        assertNotNull(fragment.findPreference("screen_verse_feeds"));
        assertFalse(settings.isFinishing());
        // Removing the fragment outright must unregister its listener, bringing the count to zero.
        settings.getFragmentManager().beginTransaction().remove(fragment).commitNow();
        assertEquals(0, settings.listeners.size());
    }

    @Test
    public void creditRowOpensItsLinkOrItsLicence() {
        SettingsActivity settings = open(SetCreditPreferenceFragment.class).get();
        PreferenceFragment fragment = fragmentOf(settings);
        // A credit row that has a link opens it with ACTION_VIEW.
        click(fragment, fragment.findPreference("bible-icon"));
        Intent view = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://commons.wikimedia.org/wiki/File:Noun_124003_ccSamReyes_bible.svg", view.getDataString());

        // The credit dialog is shown directly from a built item rather than by clicking a row. Its
        // licence key should produce licence text in the message.
        CreditDialogFragment.showCredit(fragment, new SetCreditPreferenceFragment.CreditItem(
                "color-picker", "Color Picker", "Jordan Vale", "", "jordan-vale.color.license"));
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is also the assertion text, so a failure shows what the dialog actually
        // said.
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()), String.valueOf(shadowOf(dialog).getMessage()).contains("Apache License"));
    }
}
