/*
 * Loads the daily verse by scraping an HTML page instead of reading a feed, for the language and
 * version chosen in preferences. The constructor resolves the version code to a numeric id,
 * display name and locale. buildUrl checks the language and version pair against the site's list
 * and falls back to the niv page when the pair is not found. parseFeed extracts the verse text and
 * reference with Jsoup and repeats the version lookup, limited to the chosen language. buildFeed
 * then wraps the result in a feed object that the base class delivers and saves.
 */
package com.talvovo.devotion.dailybibleverse;

import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.data.feeds.Feed;
import com.talvovo.devotion.data.feeds.Language;
import com.talvovo.devotion.data.feeds.Languages;
import com.talvovo.devotion.data.feeds.Version;
import com.talvovo.devotion.data.settings.AppPrefs;
import com.talvovo.devotion.data.style.IntCursor;
import com.talvovo.devotion.util.ReaderUtil;

import java.io.Reader;
import java.util.List;
import java.util.Locale;

import org.jsoup.nodes.Element;

public class DailyVersesFeed extends FeedLoader<com.talvovo.devotion.data.feeds.DailyVersesFeed> {
    /**
     * Resolved by the constructor but not used in the URL; saveFeed tests it against "31".
     */
    private transient String versionId = "31";
    private final String languageCode;
    private String versionName = "NIV";
    private String versionCode;
    private Locale locale = Locale.getDefault();

    private DailyVersesFeed(IntCursor intCursor, String languageCode, String versionCode) {
        super(intCursor);
        this.languageCode = languageCode;
        this.versionCode = versionCode;
        // Unlike buildUrl and parseFeed, this lookup ignores languageCode and stops at the first
        // matching version code in any language.
        List<Language> languages = Languages.get(siteName(), false);
        loop:
        for (Language language : languages) {
            for (Version version : language.versions) {
                if (versionCode.equals(version.code)) {
                    this.versionId = version.id;
                    this.versionName = version.bgCode;
                    if (!this.locale.equals(Locale.US) || !"EN".equals(language.code))
                        this.locale = new Locale(language.code);
                    break loop;
                }
            }
        }
    }

    private DailyVersesFeed(String languageCode, String versionCode) {
        this(null, languageCode, versionCode);
    }

    private com.talvovo.devotion.data.feeds.DailyVersesFeed buildFeed(DailyVerseItem entry) {
        String verseNotice = App.getInstance().getString(R.string.site_daily_verses_copyright_widget);
        String shortCopyright = App.getInstance().getString(R.string.site_daily_verses_copyright);
        String copyrightHost = App.getInstance().getString(R.string.site_daily_verses_copyright_link);
        // rtl is always false for this site, and the locale comes from the item, which parseFeed
        // fills from this instance.
        Feed config = new Feed(entry.locale, false, this.languageCode, this.versionName,
                entry.verseText, entry.reference, entry.versionCode,
                verseNotice, shortCopyright, copyrightHost);
        return new com.talvovo.devotion.data.feeds.DailyVersesFeed(config);
    }

    public static Feed loadFeed(boolean cached, boolean refresh) {
        if (AppPrefs.FeedPrefs.isDailyVersesVerseEnabled() || cached) {
            String languageCode = AppPrefs.FeedPrefs.getDailyVersesLanguage();
            String versionCode = AppPrefs.FeedPrefs.getDailyVersesVersion();
            return new DailyVersesFeed(languageCode, versionCode).loadOrFetch(cached, refresh);
        }
        return null;
    }

    public static boolean startLoad(IntCursor intCursor, FeedLoader.LoadListener listener) {
        String languageCode = AppPrefs.FeedPrefs.getDailyVersesLanguage();
        String versionCode = AppPrefs.FeedPrefs.getDailyVersesVersion();
        return new DailyVersesFeed(intCursor, languageCode, versionCode).load(listener, intCursor.repeating);
    }

    private static String buildUrl(String languageCode, String versionCode) {
        // This lookup passes true as the second argument, while every other lookup in these feeds
        // passes false.
        List<Language> languages = Languages.get("dailyverses", true);
        for (Language language : languages)
            if (languageCode.equals(language.code)) {
                for (Version version : language.versions) {
                    if (versionCode.equals(version.code))
                        return String.format(Locale.ENGLISH, "https://dailyverses.net/getdailyverse.ashx?language=%s", versionCode.toLowerCase(Locale.ROOT)); }
            }
        return String.format(Locale.ENGLISH, "https://dailyverses.net/getdailyverse.ashx?language=%s", "niv");
    }

    public static String defaultUrl() {
        return buildUrl(AppPrefs.FeedPrefs.getDailyVersesLanguage(), AppPrefs.FeedPrefs.getDailyVersesVersion());
    }

    @Override
    protected com.talvovo.devotion.data.feeds.DailyVersesFeed createFeed() {
        return new com.talvovo.devotion.data.feeds.DailyVersesFeed(super.loadCachedVerse());
    }

    @Override
    protected com.talvovo.devotion.data.feeds.DailyVersesFeed parseFeed(Reader reader) {
        // The whole response is read into one string and parsed as HTML. Exceptions from this
        // method are not caught here, so they reach its caller.
        Element root = org.jsoup.Jsoup.parse(ReaderUtil.readAll(reader));
        Element textElement = root.select("div.bibleText").first();
        // The reference is the text of the first link inside the first bibleVerse div.
        Element referenceElement = root.select("div.bibleVerse").first().select("a[href]").first();
        String verseText = textElement.text().trim();
        // Curly quotes are stripped only when both ends carry them; for example, “Be still”
        // becomes Be still.
        if (verseText.startsWith("“") && verseText.endsWith("”"))
            verseText = verseText.substring(1, verseText.length() - 1);
        String reference = referenceElement.text().trim();
        DailyVerseItem item = new DailyVerseItem();
        item.verseText = verseText;
        item.reference = reference;
        // The raw code stays as the label when the language and version pair is not in the list.
        String versionLabel = this.versionCode;

        for (Language language : Languages.get(siteName(), false)) {
            if (this.languageCode.equals(language.code)) {
                // break ends only this inner loop. The language loop goes on, but only a language
                // whose code equals languageCode can match.
                for (Version version : language.versions) {
                    if (this.versionCode.equals(version.code)) {
                        // The label shown with the verse comes from the version's version field,
                        // while versionName takes its bgCode.
                        versionLabel = version.version;
                        this.versionName = version.bgCode;

                        if (!this.locale.equals(Locale.US) || !"EN".equals(language.code))
                            this.locale = new Locale(language.code);
                        break;
                    }
                }
            }
        }

        item.versionCode = versionLabel;
        item.locale = this.locale;

        return buildFeed(item);
    }

    @Override
    protected void deliver(com.talvovo.devotion.data.feeds.DailyVersesFeed feed) {
        super.notifyVerse(feed, feed.getConfig());
    }

    @Override
    protected void saveFeed(com.talvovo.devotion.data.feeds.DailyVersesFeed feed) {
        // resolveVerseText runs only while the id is "31" and versionName is "OFFLINE". On true,
        // the id becomes "00" and versionName takes the raw code before saving.
        if (this.versionId.equals("31") && "OFFLINE".equals(this.versionName) && resolveVerseText(feed.getConfig())) {
            this.versionId = "00";
            this.versionName = this.versionCode;
        }
        super.saveVerse(feed.getConfig());
    }

    @Override
    protected String siteName() {
        return "dailyverses";
    }

    @Override
    protected String feedUrl() {
        // Rebuilt from the stored pair on each call, so a pair missing from the list gives the niv
        // page.
        return buildUrl(this.languageCode, this.versionCode);
    }

    /**
     * Only locale has a default; the other fields stay null until parseFeed fills them.
     */
    private static class DailyVerseItem {
        public Locale locale = Locale.getDefault();
        public String versionCode;
        public String verseText;
        String reference;
    }
}
