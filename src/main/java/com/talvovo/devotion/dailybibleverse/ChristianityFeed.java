/*
 * Loads the daily verse from the site's RSS syndication feed, using content id "dbv" and the
 * version code from preferences. The constructor matches the code against the site's language list
 * to set direction, language, numeric id and display version name, keeping the defaults when
 * nothing matches. The URL is built from the content id and the raw code. parseFeed reads the
 * first item and refreshes the language fields from the site's first language. buildFeed then
 * strips quotes and wraps the verse in a feed object, whose verse config and devotion settings are
 * delivered and saved separately.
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

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChristianityFeed extends FeedLoader<com.talvovo.devotion.data.feeds.ChristianityFeed> {
    /**
     * Fills the URL's content parameter; every static entry point passes "dbv".
     */
    private final String contentId;
    private boolean rtl = false;
    private String languageCode = "EN";
    private transient String versionId = "31";
    private String versionName = "NIV";
    /**
     * Kept exactly as read from preferences: it builds the URL and is matched against version
     * codes, while versionName takes the matched version's bgCode.
     */
    private final String versionCode;
    private Locale locale = Locale.getDefault();

    private ChristianityFeed(IntCursor intCursor, String contentId, String versionCode) {
        super(intCursor);
        this.contentId = contentId;
        this.versionCode = versionCode;
        List<Language> languages = Languages.get(siteName(), false);
        loop:
        for (Language language : languages) {
            for (Version version : language.versions) {
                // The first version with a matching code in any language wins, and later languages
                // are not searched.
                if (versionCode.equals(version.code)) {
                    this.rtl = language.rtl;
                    this.languageCode = language.code;
                    this.versionId = version.id;
                    this.versionName = version.bgCode;
                    // The default locale is kept only when it is US and the language is EN;
                    // otherwise the language code becomes the locale.
                    if (!this.locale.equals(Locale.US) || !"EN".equals(language.code))
                        this.locale = new Locale(language.code);
                    break loop;
                }
            }
        }
    }

    private ChristianityFeed(String contentId, String versionCode) {
        this(null, contentId, versionCode);
    }

    private com.talvovo.devotion.data.feeds.ChristianityFeed buildFeed(ChristianityItem entry) {
        String verseNotice = App.getInstance().getString(R.string.site_christianity_copyright_widget);
        String shortCopyright = App.getInstance().getString(R.string.site_christianity_copyright);
        String copyrightHost = App.getInstance().getString(R.string.site_christianity_copyright_link);
        // Example: the text "Jesus wept." wrapped in straight double quotes loses both quotes,
        // while text quoted at only one end is left as it is.
        String verseText = entry.description;
        if (verseText.startsWith("\"") && verseText.endsWith("\""))
            verseText = verseText.substring(1, verseText.length() - 1);
        entry.description = verseText;
        Feed config = new Feed(
                this.locale,
                this.rtl,
                this.languageCode,
                this.versionName,
                entry.description,
                entry.title,
                entry.versionCode,
                verseNotice,
                shortCopyright,
                copyrightHost
        );
        return new com.talvovo.devotion.data.feeds.ChristianityFeed(config);
    }

    public static Feed loadFeed(boolean cached, boolean refresh) {
        if (AppPrefs.FeedPrefs.isChristianityVerseEnabled() || cached) {
            String versionCode = AppPrefs.FeedPrefs.getChristianityVersion();
            // A new instance per call re-reads the preference, so a changed version takes effect
            // on the next load.
            return new ChristianityFeed("dbv", versionCode).loadOrFetch(cached, refresh);
        }
        return null;
    }

    public static boolean startLoad(IntCursor intCursor, FeedLoader.LoadListener listener) {
        String versionCode = AppPrefs.FeedPrefs.getChristianityVersion();
        // intCursor must be non-null because its repeating flag is read here.
        return new ChristianityFeed(intCursor, "dbv", versionCode).load(listener, intCursor.repeating);
    }

    /**
     * The version code goes into the URL in lower case, whatever the default locale.
     */
    private static String buildUrl(String contentId, String versionCode) {
        // Example: content "dbv" with code "NIV" fills the content and ver parameters as dbv and
        // niv, with type fixed at rss2.0.
        return String.format("http://www.christianity.com/bible/syndicate.php?content=%s&type=rss2.0&ver=%s",
                contentId, versionCode.toLowerCase(Locale.ROOT)
        );
    }

    public static String defaultUrl() {
        // Needs no instance, because the URL uses the preference code directly without a version
        // lookup.
        return buildUrl("dbv", AppPrefs.FeedPrefs.getChristianityVersion());
    }

    @Override
    protected com.talvovo.devotion.data.feeds.ChristianityFeed createFeed() {
        return new com.talvovo.devotion.data.feeds.ChristianityFeed(super.loadCachedVerse());
    }

    @Override
    protected com.talvovo.devotion.data.feeds.ChristianityFeed parseFeed(Reader reader) {
        XmlFeedParser<ChristianityItem> parser = new ChristianityParser();
        try {
            // Only the first entry is used. An empty list, or any exception (which is logged),
            // gives null.
            List<ChristianityItem> entries = parser.parse(reader, 1);
            if (entries.size() > 0) {
                ChristianityItem entry = entries.get(0);
                // buildFeed passes the entry's versionCode in the argument position where
                // BibleGatewayFeed passes the version name.
                entry.versionCode = this.versionCode;
                entry.locale = this.locale;
                // Only the site's first language is searched here. A version the constructor
                // matched in a later language keeps the values the constructor set. An empty
                // language list throws, and the catch below handles it.
                Language language = Languages.get(siteName(), false).get(0);
                for (Version version : language.versions) {
                    if (this.versionCode.equals(version.code)) {
                        this.rtl = language.rtl;
                        this.languageCode = language.code;
                        this.versionName = version.bgCode;
                        break;
                    }
                }
                // buildFeed reads rtl, languageCode and versionName, so this loop must run before
                // it.
                return buildFeed(entry);
            }
        } catch (Exception reason) {
            timber.log.Timber.e(reason);
        }
        return null;
    }

    @Override
    protected void deliver(com.talvovo.devotion.data.feeds.ChristianityFeed feed) {
        // The verse config and the devotion settings are handed on as two separate notifications.
        super.notifyVerse(feed, feed.getConfig());
        super.notifyDevotion(feed, feed.getSettings());
    }

    @Override
    protected void saveFeed(com.talvovo.devotion.data.feeds.ChristianityFeed feed) {
        // Each part is saved only when present, so a feed carrying only one of them still has that
        // part saved.
        if (feed.getConfig() != null) {
            // Short-circuit order: resolveVerseText runs only while the id is still "31" and
            // versionName is "OFFLINE". On true, the id becomes "00" and versionName takes the
            // preference code.
            if (this.versionId.equals("31") && "OFFLINE".equals(this.versionName) && resolveVerseText(feed.getConfig())) {
                this.versionId = "00";
                this.versionName = this.versionCode;
            }
            super.saveVerse(feed.getConfig());
        }
        if (feed.getSettings() != null) {
            super.saveDevotion(feed.getSettings());
        }
    }

    @Override
    protected String siteName() {
        return "christianity";
    }

    @Override
    protected String feedUrl() {
        // Uses the instance's content id, so this matches defaultUrl as long as callers pass
        // "dbv".
        return buildUrl(this.contentId, this.versionCode);
    }

    /**
     * Per-item fields filled by the parser; versionCode and locale are set afterwards in
     * parseFeed.
     */
    private static class ChristianityItem {
        private ChristianityItem() {
        }

        public String versionCode;
        String guid;
        public String title;
        public String link;
        public String pubDate;
        public String description;
        public Locale locale;
    }

    private static class ChristianityParser extends XmlFeedParser<ChristianityItem> {
        private static class ChristianityItemFactory implements EntryFactory<ChristianityItem> {
            private ChristianityItemFactory() {
            }

            @Override
            public ChristianityItem create() {
                return new ChristianityItem();
            }
        }

        ChristianityParser() {
            // Each of the five RSS child tags maps to its own code and field. The first map is
            // empty and handleAttribute ignores attributes.
            super(new HashMap(), new HashMap<String, Integer>() {
                {
                    put("title", 1);
                    put("link", 2);
                    put("guid", 3);
                    put("pubDate", 4);
                    put("description", 5);
                }
            }, "item", new ChristianityItemFactory());
        }

        @Override
        protected void handleAttribute(Integer code, String tag, String text) {
        }

        @Override
        protected void handleTag(XmlPullParser xpp, Integer code, String tag, ChristianityItem entry) throws IOException, XmlPullParserException {
            // Any code without a case leaves the entry unchanged.
            switch (code) {
                case 1:
                    entry.title = readText(xpp, tag);
                    return;
                case 2:
                    entry.link = readText(xpp, tag);
                    return;
                case 3:
                    entry.guid = readText(xpp, tag);
                    return;
                case 4:
                    entry.pubDate = readText(xpp, tag);
                    return;
                case 5:
                    entry.description = readText(xpp, tag);
                    return;
                default:
                    return;
            }
        }
    }
}
