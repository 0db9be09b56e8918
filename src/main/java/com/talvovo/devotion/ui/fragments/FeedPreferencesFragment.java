/*
 * Builds a nested settings screen where the user picks which verse and devotion sources are shown
 * and, for each source, a language and a version. The root screen shows two category screens.
 * Clicking an option row swaps in that source's detail screen: the detail screen is added to the
 * root and both category screens are removed. A back press, routed through the host activity's
 * registry, reverses the swap. One change listener serves both the on/off switches, whose state is
 * copied into the option rows' summaries, and the language and version lists, where choosing a
 * language rebuilds that source's version list and stores the version it lands on.
 */
package com.talvovo.devotion.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import com.talvovo.devotion.R;
import com.talvovo.devotion.data.feeds.Language;
import com.talvovo.devotion.data.feeds.Languages;
import com.talvovo.devotion.data.feeds.Version;
import com.talvovo.devotion.data.settings.AppPrefs;
import com.talvovo.devotion.ui.activities.BackPressListener;
import com.talvovo.devotion.ui.activities.BackPressRegistry;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FeedPreferencesFragment extends PreferenceFragment implements BackPressListener {
    /**
     * Only attaches the listener and never invokes it with the stored value, so every initial
     * summary and list content is filled in explicitly in onCreate.
     */
    private static void bindChangeListener(Preference pref, Preference.OnPreferenceChangeListener listener) {
        pref.setOnPreferenceChangeListener(listener);
    }

    /**
     * Maps a switch's checked state to the summary of its option row: true gives the show
     * description and false the hide one. onCreate calls it with isChecked(), and the change
     * listener calls it with the new value.
     */
    private int switchSummaryRes(boolean on) {
        return on ? R.string.pref_feed_enable_switch_desc_show : R.string.pref_feed_enable_switch_desc_hide;
    }

    /**
     * Handles clicks on the option rows inside the two category screens. The key picks the detail
     * screen to reveal and the title: devotion keys keep the devotion title, and verse keys switch
     * it to the verse title. It sets selectedScreen, which onBackPressed reads to undo the swap.
     */
    Preference.OnPreferenceClickListener optionClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            int title = R.string.pref_feed_devotion;
            switch (preference.getKey()) {
                case "opt_devotion_heart_light":
                    selectedScreen = screenDevotionHeartLight;
                    break;
                case "opt_devotion_the_daily_bible_verse":
                    selectedScreen = screenDevotionTheDailyBibleVerse;
                    break;
                case "opt_verse_bible_gateway":
                    selectedScreen = screenVerseBibleGateway;
                    title = R.string.pref_feed_verse;
                    break;
                case "opt_verse_heart_light":
                    selectedScreen = screenVerseHeartLight;
                    title = R.string.pref_feed_verse;
                    break;
                case "opt_verse_christianity":
                    selectedScreen = screenVerseChristianity;
                    title = R.string.pref_feed_verse;
                    break;
                case "opt_verse_the_daily_bible_verse":
                    selectedScreen = screenVerseTheDailyBibleVerse;
                    title = R.string.pref_feed_verse;
                    break;
                case "opt_verse_daily_verses":
                    selectedScreen = screenVerseDailyVerses;
                    title = R.string.pref_feed_verse;
                    break;
                // Any other key leaves the title, the screens and selectedScreen untouched, but
                // still reports the click as handled.
                default:
                    return true;

            }
            // The removed category screens stay referenced by their fields, so onBackPressed can
            // add them back.
            getActivity().setTitle(title);
            screen.addPreference(selectedScreen);
            screen.removePreference(screenVerseFeeds);
            screen.removePreference(screenDevotionFeeds);
            return true;
        }
    };

    /**
     * Serves every switch and every language and version list. Android calls it before the new
     * value is saved, so a list's getValue() still returns the old value and the new one arrives
     * as value. Returning false rejects the change. That happens for keys not listed here and when
     * a value matches no known language or version.
     */
    private Preference.OnPreferenceChangeListener languageChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            if (preference instanceof ListPreference) {
                ListPreference listPref = (ListPreference) preference;
                String stringValue = (String) value;

                switch (preference.getKey()) {
                    case "feed_bible_gateway_language":
                        // The same order applies to every language key below. First the version
                        // list is rebuilt for the new language with an empty selection, which
                        // makes setupVersion fall back to that language's first version. That code
                        // is then stored through AppPrefs, and only after that is the language
                        // summary checked. For example, switching to a language whose versions are
                        // [A, B] leaves the version list at A with A's title as summary.
                        setupVersion(bibleGatewayVersionPref, bibleGatewayLanguages, stringValue, "");
                        AppPrefs.FeedPrefs.setBibleGatewayVersion(bibleGatewayVersionPref.getValue());
                        return setLanguageSummary(listPref, bibleGatewayLanguages, stringValue);
                    case "feed_bible_gateway_version":
                        // The language comes from the language list's stored value, because only
                        // the version is changing. The summary changes only if the new code
                        // belongs to that language; otherwise the false result rejects the pick.
                        return setVersionSummary(listPref, bibleGatewayLanguages, bibleGatewayLanguagePref.getValue(), stringValue);
                    case "feed_heart_light_language":
                        setupVersion(heartLightVersionPref, heartLightLanguages, stringValue, "");
                        AppPrefs.FeedPrefs.setHeartLightVersion(heartLightVersionPref.getValue());
                        return setLanguageSummary(listPref, heartLightLanguages, stringValue);
                    case "feed_heart_light_version":
                        return setVersionSummary(listPref, heartLightLanguages, heartLightLanguagePref.getValue(), stringValue);
                    case "feed_christianity_language":
                        setupVersion(christianityVersionPref, christianityLanguages, stringValue, "");
                        AppPrefs.FeedPrefs.setChristianityVersion(christianityVersionPref.getValue());
                        return setLanguageSummary(listPref, christianityLanguages, stringValue);
                    case "feed_christianity_version":
                        return setVersionSummary(listPref, christianityLanguages, christianityLanguagePref.getValue(), stringValue);
                    case "feed_the_daily_bible_verse_language":
                        setupVersion(theDailyBibleVerseVersionPref, theDailyBibleVerseLanguages, stringValue, "");
                        AppPrefs.FeedPrefs.setDailyBibleVerseVersion(theDailyBibleVerseVersionPref.getValue());
                        return setLanguageSummary(listPref, theDailyBibleVerseLanguages, stringValue);
                    case "feed_the_daily_bible_verse_version":
                        return setVersionSummary(listPref, theDailyBibleVerseLanguages, theDailyBibleVerseLanguagePref.getValue(), stringValue);
                    case "feed_daily_verses_language":
                        setupVersion(dailyVersesVersionPref, dailyVersesLanguages, stringValue, "");
                        AppPrefs.FeedPrefs.setDailyVersesVersion(dailyVersesVersionPref.getValue());
                        return setLanguageSummary(listPref, dailyVersesLanguages, stringValue);
                    case "feed_daily_verses_version":
                        return setVersionSummary(listPref, dailyVersesLanguages, dailyVersesLanguagePref.getValue(), stringValue);
                }
            } else if (preference instanceof SwitchPreference) {
                // Copies the new switch state into the matching option row's summary, so the row
                // shows it without the detail screen being reopened.
                int summaryRes = switchSummaryRes((Boolean) value);

                switch (preference.getKey()) {
                    case "feed_bible_gateway_verse":
                        optVerseBibleGateway.setSummary(summaryRes);
                        return true;
                    case "feed_heart_light_devotion":
                        optDevotionHeartLight.setSummary(summaryRes);
                        return true;
                    case "feed_heart_light_verse":
                        optVerseHeartLight.setSummary(summaryRes);
                        return true;
                    case "feed_the_daily_bible_verse_devotion":
                        optDevotionTheDailyBibleVerse.setSummary(summaryRes);
                        return true;
                    case "feed_the_daily_bible_verse_verse":
                        optVerseTheDailyBibleVerse.setSummary(summaryRes);
                        return true;
                    case "feed_christianity_verse":
                        optVerseChristianity.setSummary(summaryRes);
                        return true;
                    case "feed_daily_verses_verse":
                        optVerseDailyVerses.setSummary(summaryRes);
                        return true;
                }
            }

            // Reached for a key not listed above or for any other preference type, and the change
            // is refused.
            return false;
        }
    };

    /**
     * Root preference screen, captured in onCreate. The click and back handlers add and remove
     * child screens on it.
     */
    private PreferenceScreen screen;
    /**
     * The activity, if it implements BackPressRegistry. It is set in onAttach and cleared in
     * onDetach.
     */
    private BackPressRegistry host;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registration happens only when the activity offers a registry; otherwise back presses
        // never reach onBackPressed.
        if (activity instanceof BackPressRegistry) {
            host = ((BackPressRegistry) activity);
            host.addBackPressListener(this);
        }
    }

    /**
     * Returns true when it consumed the press by leaving a detail screen. Returns false when the
     * root list is already shown, leaving the press unconsumed.
     */
    @Override
    public boolean onBackPressed() {
        if (selectedScreen != null) {
            getActivity().setTitle(R.string.feeds);
            // Reverses optionClickListener: both category screens return, the detail screen is
            // removed, and clearing selectedScreen makes the next press fall through to false.
            screen.addPreference(screenVerseFeeds);
            screen.addPreference(screenDevotionFeeds);
            screen.removePreference(selectedScreen);
            selectedScreen = null;
            return true;
        }
        return false;
    }

    @Override
    public void onDetach() {
        // Undoes the registration made in onAttach and drops the reference to the detached
        // activity.
        host.removeBackPressListener(this);
        host = null;
        super.onDetach();
    }

    /**
     * Detail screen currently shown in place of the categories, or null while the root list is
     * shown.
     */
    private Preference selectedScreen;
    /**
     * Option rows (opt*), the two category screens (screen*Feeds) and each source's detail screen.
     * All are looked up by key in onCreate before any detail screen is detached.
     */
    private Preference optDevotionHeartLight;
    private Preference optDevotionTheDailyBibleVerse;
    private Preference screenDevotionFeeds;
    private Preference optVerseBibleGateway;
    private Preference screenVerseFeeds;
    private Preference optVerseHeartLight;
    private Preference optVerseChristianity;
    private Preference optVerseTheDailyBibleVerse;
    private Preference optVerseDailyVerses;
    private Preference screenVerseBibleGateway;
    private Preference screenVerseHeartLight;
    private Preference screenVerseChristianity;
    private Preference screenVerseTheDailyBibleVerse;
    private Preference screenVerseDailyVerses;
    private Preference screenDevotionHeartLight;
    private Preference screenDevotionTheDailyBibleVerse;

    /**
     * Language data for each source, where every Language carries its own versions. Each list is
     * filled once in onCreate from Languages.get and read by the setup and summary helpers.
     */
    private List<Language> bibleGatewayLanguages = new ArrayList<>();
    private List<Language> heartLightLanguages = new ArrayList<>();
    private List<Language> christianityLanguages = new ArrayList<>();
    private List<Language> theDailyBibleVerseLanguages = new ArrayList<>();
    private List<Language> dailyVersesLanguages = new ArrayList<>();

    /**
     * Language and version lists, paired by source. The change listener uses each pair to rebuild
     * a version list when its language changes.
     */
    private ListPreference bibleGatewayLanguagePref;
    private ListPreference bibleGatewayVersionPref;
    private ListPreference heartLightLanguagePref;
    private ListPreference heartLightVersionPref;
    private ListPreference christianityLanguagePref;
    private ListPreference christianityVersionPref;
    private ListPreference theDailyBibleVerseLanguagePref;
    private ListPreference theDailyBibleVerseVersionPref;
    private ListPreference dailyVersesLanguagePref;
    private ListPreference dailyVersesVersionPref;

    /**
     * Builds parallel entry arrays where index i holds a language's title and code. The summary
     * stays empty when no code matches. When org.jsoup.internal.StringUtil.isBlank(value) holds, the EN entry is chosen and
     * its code replaces value. For example, with [DE, EN] and a stored "DE", the value is DE and
     * the summary is DE's title.
     */
    private void setupLanguage(ListPreference languagePref, List<Language> languages, String selectedCode) {
        CharSequence[] entryTitles = new CharSequence[languages.size()];
        CharSequence[] entryValues = new CharSequence[languages.size()];
        String summary = "";
        String value = selectedCode;
        // The two arrays stay index-aligned, so the list shows titles and stores codes. Trace with
        // [DE, EN] and a blank stored code: DE neither matches nor is EN, so nothing changes; EN
        // then gives value EN and EN's title as the summary. Without an EN entry, the value stays
        // blank and the summary empty. selectedCode must not be null, because equals is called on
        // it.
        for (int i = 0; i < languages.size(); i++) {
            Language language = languages.get(i);
            entryTitles[i] = language.title;
            entryValues[i] = language.code;
            if (value.equals(language.code)) {
                summary = language.title;
            } else if (org.jsoup.internal.StringUtil.isBlank(value) && "EN".equals(language.code)) {
                summary = language.title;
                value = language.code;
            }
        }
        languagePref.setEntries(entryTitles);
        languagePref.setEntryValues(entryValues);
        languagePref.setValue(value);
        languagePref.setSummary(summary);
    }

    /**
     * Only the language whose code equals langCode rebuilds the entries. If none matches, the
     * version pref keeps its previous entries, value and summary. When org.jsoup.internal.StringUtil.isBlank(value) holds, the
     * first version is taken. An empty version list yields empty entries with value left as given.
     */
    private void setupVersion(ListPreference versionPref, List<Language> languages, String langCode, String selectedCode) {
        // Trace with versions [A, B]. A stored B fails both tests at i = 0, because it is neither
        // A nor blank, and matches at i = 1, giving B's title. A blank value takes A at i = 0. A
        // non-blank code matching neither entry is still set as the value, with an empty summary.
        String value = selectedCode;
        for (Language lang : languages) {
            if (langCode.equals(lang.code)) {
                List<Version> versions = lang.versions;
                CharSequence[] entryTitles = new CharSequence[versions.size()];
                CharSequence[] entryValues = new CharSequence[versions.size()];
                String summary = "";
                for (int i = 0; i < versions.size(); i++) {
                    Version version = versions.get(i);
                    entryTitles[i] = version.title;
                    entryValues[i] = version.code;
                    if (value.equals(version.code)) {
                        summary = version.title;
                    } else if (i == 0 && org.jsoup.internal.StringUtil.isBlank(value)) {
                        summary = version.title;
                        value = version.code;
                    }
                }
                versionPref.setEntries(entryTitles);
                versionPref.setEntryValues(entryValues);
                versionPref.setValue(value);
                versionPref.setSummary(summary);
            }
        }
    }

    /**
     * Sets the summary to the title of the language whose code equals value and returns true. It
     * returns false when none matches, and the change listener passes that result back to reject
     * the change.
     */
    private boolean setLanguageSummary(ListPreference languagePref, List<Language> languages, String value) {
        for (Language lang : languages) {
            if (value.equals(lang.code)) {
                languagePref.setSummary(lang.title);
                return true;
            }
        }
        return false;
    }

    /**
     * Searches for the version code only within the language whose code is langCode, so the same
     * code under another language does not count. Returns false when either lookup fails.
     */
    private boolean setVersionSummary(ListPreference versionPref, List<Language> languages, String langCode, String value) {
        for (Language lang : languages) {
            if (langCode.equals(lang.code)) {
                for (Version version : lang.versions) {
                    if (value.equals(version.code)) {
                        versionPref.setSummary(version.title);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The detail screens are looked up before they are removed from the root. Once detached,
     * findPreference on the root can no longer reach them, and the click handler needs the
     * references to add them back.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_feed);
        setHasOptionsMenu(false);

        screen = getPreferenceScreen();

        /* Screen Devotion Feeds */
        screenDevotionFeeds = findPreference("screen_devotion_feeds");

        /* Devotion Heart Light */
        SwitchPreference preferenceDevotionHeartLight = (SwitchPreference) findPreference("feed_heart_light_devotion");
        bindChangeListener(preferenceDevotionHeartLight, languageChangeListener);

        screenDevotionHeartLight = findPreference("screen_devotion_heart_light");
        optDevotionHeartLight = findPreference("opt_devotion_heart_light");
        // The initial summary comes from the switch's stored state. Later changes arrive through
        // languageChangeListener.
        optDevotionHeartLight.setSummary(switchSummaryRes(preferenceDevotionHeartLight.isChecked()));
        optDevotionHeartLight.setOnPreferenceClickListener(optionClickListener);

        /* Devotion The Daily Bible Verse */
        SwitchPreference preferenceDevotionTheDailyBibleVerse = (SwitchPreference) findPreference("feed_the_daily_bible_verse_devotion");
        bindChangeListener(preferenceDevotionTheDailyBibleVerse, languageChangeListener);

        screenDevotionTheDailyBibleVerse = findPreference("screen_devotion_the_daily_bible_verse");
        optDevotionTheDailyBibleVerse = findPreference("opt_devotion_the_daily_bible_verse");
        optDevotionTheDailyBibleVerse.setSummary(switchSummaryRes(preferenceDevotionTheDailyBibleVerse.isChecked()));
        optDevotionTheDailyBibleVerse.setOnPreferenceClickListener(optionClickListener);

        // Detaching the detail screens makes the root open with only the category screens;
        // optionClickListener re-adds one on demand.
        screen.removePreference(screenDevotionHeartLight);
        screen.removePreference(screenDevotionTheDailyBibleVerse);

        /* Screen Verse Feeds */
        screenVerseFeeds = findPreference("screen_verse_feeds");

        /* Verse Bible Gateway */
        SwitchPreference preferenceVerseBibleGateway = (SwitchPreference) findPreference("feed_bible_gateway_verse");
        bindChangeListener(preferenceVerseBibleGateway, languageChangeListener);

        screenVerseBibleGateway = findPreference("screen_verse_bible_gateway");
        optVerseBibleGateway = findPreference("opt_verse_bible_gateway");
        optVerseBibleGateway.setSummary(switchSummaryRes(preferenceVerseBibleGateway.isChecked()));
        optVerseBibleGateway.setOnPreferenceClickListener(optionClickListener);

        /* Verse Heart Light */
        SwitchPreference preferenceVerseHeartLight = (SwitchPreference) findPreference("feed_heart_light_verse");
        bindChangeListener(preferenceVerseHeartLight, languageChangeListener);

        screenVerseHeartLight = findPreference("screen_verse_heart_light");
        optVerseHeartLight = findPreference("opt_verse_heart_light");
        optVerseHeartLight.setSummary(switchSummaryRes(preferenceVerseHeartLight.isChecked()));
        optVerseHeartLight.setOnPreferenceClickListener(optionClickListener);

        /* Verse Christianity */
        SwitchPreference preferenceVerseChristianity = (SwitchPreference) findPreference("feed_christianity_verse");
        bindChangeListener(preferenceVerseChristianity, languageChangeListener);

        screenVerseChristianity = findPreference("screen_verse_christianity");
        optVerseChristianity = findPreference("opt_verse_christianity");
        optVerseChristianity.setSummary(switchSummaryRes(preferenceVerseChristianity.isChecked()));
        optVerseChristianity.setOnPreferenceClickListener(optionClickListener);

        /* Verse the Daily Bible Verse */
        SwitchPreference preferenceVerseTheDailyBibleVerse = (SwitchPreference) findPreference("feed_the_daily_bible_verse_verse");
        bindChangeListener(preferenceVerseTheDailyBibleVerse, languageChangeListener);

        screenVerseTheDailyBibleVerse = findPreference("screen_verse_the_daily_bible_verse");
        optVerseTheDailyBibleVerse = findPreference("opt_verse_the_daily_bible_verse");
        optVerseTheDailyBibleVerse.setSummary(switchSummaryRes(preferenceVerseTheDailyBibleVerse.isChecked()));
        optVerseTheDailyBibleVerse.setOnPreferenceClickListener(optionClickListener);

        /* Verse Daily Verses */
        SwitchPreference preferenceVerseDailyVerses = (SwitchPreference) findPreference("feed_daily_verses_verse");
        bindChangeListener(preferenceVerseDailyVerses, languageChangeListener);

        screenVerseDailyVerses = findPreference("screen_verse_daily_verses");
        optVerseDailyVerses = findPreference("opt_verse_daily_verses");
        optVerseDailyVerses.setSummary(switchSummaryRes(preferenceVerseDailyVerses.isChecked()));
        optVerseDailyVerses.setOnPreferenceClickListener(optionClickListener);


        /* Bible Gateway language */
        bibleGatewayLanguages.addAll(Languages.get("biblegateway", false));

        // The same block repeats for every source. It loads the source's languages, sets up the
        // language list from the stored language and binds it, then sets up the version list from
        // the same stored language plus the stored version and binds that list too.
        bibleGatewayLanguagePref = (ListPreference) findPreference("feed_bible_gateway_language");
        String language = AppPrefs.FeedPrefs.getBibleGatewayLanguage();

        setupLanguage(bibleGatewayLanguagePref, bibleGatewayLanguages, language);
        // setValue inside the setup helpers does not go through the change listener, so startup
        // writes nothing through AppPrefs.
        bindChangeListener(bibleGatewayLanguagePref, languageChangeListener);

        bibleGatewayVersionPref = (ListPreference) findPreference("feed_bible_gateway_version");
        String version = AppPrefs.FeedPrefs.getBibleGatewayVersion();

        // The version list is built from the stored language code, not from the value
        // setupLanguage may have defaulted to EN. A blank stored language therefore matches only a
        // language with an empty code, and otherwise the version list keeps the entries it had
        // after the XML was loaded.
        setupVersion(bibleGatewayVersionPref, bibleGatewayLanguages, language, version);
        bindChangeListener(bibleGatewayVersionPref, languageChangeListener);

        /* Heart Light language */
        heartLightLanguages.addAll(Languages.get("heartlight", false));

        heartLightLanguagePref = (ListPreference) findPreference("feed_heart_light_language");
        language = AppPrefs.FeedPrefs.getHeartLightLanguage();

        setupLanguage(heartLightLanguagePref, heartLightLanguages, language);
        bindChangeListener(heartLightLanguagePref, languageChangeListener);

        heartLightVersionPref = (ListPreference) findPreference("feed_heart_light_version");
        version = AppPrefs.FeedPrefs.getHeartLightVersion();

        setupVersion(heartLightVersionPref, heartLightLanguages, language, version);
        bindChangeListener(heartLightVersionPref, languageChangeListener);

        /* Christianity language */
        christianityLanguages.addAll(Languages.get("christianity", false));

        christianityLanguagePref = (ListPreference) findPreference("feed_christianity_language");
        language = AppPrefs.FeedPrefs.getChristianityLanguage();

        setupLanguage(christianityLanguagePref, christianityLanguages, language);
        bindChangeListener(christianityLanguagePref, languageChangeListener);

        christianityVersionPref = (ListPreference) findPreference("feed_christianity_version");
        version = AppPrefs.FeedPrefs.getChristianityVersion();

        setupVersion(christianityVersionPref, christianityLanguages, language, version);
        bindChangeListener(christianityVersionPref, languageChangeListener);

        /* The Daily Bible Verse language */
        theDailyBibleVerseLanguages.addAll(Languages.get("thedailybibleverse", false));

        theDailyBibleVerseLanguagePref = (ListPreference) findPreference("feed_the_daily_bible_verse_language");
        language = AppPrefs.FeedPrefs.getDailyBibleVerseLanguage();

        setupLanguage(theDailyBibleVerseLanguagePref, theDailyBibleVerseLanguages, language);
        bindChangeListener(theDailyBibleVerseLanguagePref, languageChangeListener);

        theDailyBibleVerseVersionPref = (ListPreference) findPreference("feed_the_daily_bible_verse_version");
        version = AppPrefs.FeedPrefs.getDailyBibleVerseVersion();

        setupVersion(theDailyBibleVerseVersionPref, theDailyBibleVerseLanguages, language, version);
        bindChangeListener(theDailyBibleVerseVersionPref, languageChangeListener);

        /* Daily Verses language */
        dailyVersesLanguages.addAll(Languages.get("dailyverses", false));

        dailyVersesLanguagePref = (ListPreference) findPreference("feed_daily_verses_language");
        language = AppPrefs.FeedPrefs.getDailyVersesLanguage();

        setupLanguage(dailyVersesLanguagePref, dailyVersesLanguages, language);
        bindChangeListener(dailyVersesLanguagePref, languageChangeListener);

        dailyVersesVersionPref = (ListPreference) findPreference("feed_daily_verses_version");
        version = AppPrefs.FeedPrefs.getDailyVersesVersion();

        setupVersion(dailyVersesVersionPref, dailyVersesLanguages, language, version);
        bindChangeListener(dailyVersesVersionPref, languageChangeListener);


        // The verse detail screens are detached only after all lookups, for the same reason as the
        // devotion screens above.
        screen.removePreference(screenVerseBibleGateway);
        screen.removePreference(screenVerseHeartLight);
        screen.removePreference(screenVerseChristianity);
        screen.removePreference(screenVerseTheDailyBibleVerse);
        screen.removePreference(screenVerseDailyVerses);
    }
}
