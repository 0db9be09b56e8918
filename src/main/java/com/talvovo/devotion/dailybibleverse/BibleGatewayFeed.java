/*
 * Loads the daily verse from the site's votd RSS feed for the version chosen in preferences. The
 * constructor looks up that version in the site's language list. It fills the right-to-left flag,
 * language code, numeric id and feed code, and keeps the defaults when nothing matches. The
 * numeric id picks the feed URL. The nested parser reads the XML, only the first item is kept, and
 * buildFeed turns it into a verse config wrapped in a feed object that the base class delivers and
 * saves. The static entry points read the preference on every call and build a new instance each
 * time.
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

public class BibleGatewayFeed extends FeedLoader<com.talvovo.devotion.data.feeds.BibleGatewayFeed> {
    /**
     * These defaults stay when no version code matches versionName; the default id "31" then goes
     * into the feed URL and is also the value saveFeed tests for.
     */
    private transient boolean rtl = false;
    private transient String languageCode = "EN";
    private transient String versionName = "NIV";
    private transient String versionId = "31";
    private String versionCode = "NIV";

    /**
     * Starts as the device default and is replaced in the constructor unless the default is US and
     * the matched language is EN.
     */
    private transient Locale locale = Locale.getDefault();

    private BibleGatewayFeed(IntCursor intCursor, String versionName) {
        super(intCursor);
        // The labelled break stops both loops at the first matching version code, so if two
        // languages list the same code the earlier language wins.
        List<Language> languages = Languages.get(siteName(), false);
        loop:
        for (Language language : languages) {
            for (Version version : language.versions) {
                if (versionName.equals(version.code)) {
                    this.rtl = language.rtl;
                    this.languageCode = language.code;
                    this.versionName = versionName;
                    this.versionId = version.id;
                    this.versionCode = version.bgCode;
                    // Example: a default of en_GB with language EN gives new Locale("EN"), while a
                    // default of en_US with EN keeps en_US, so the country part survives only in
                    // that case.
                    if (!this.locale.equals(Locale.US) || !"EN".equals(language.code))
                        this.locale = new Locale(language.code);
                    break loop;
                }
            }
        }
    }

    private BibleGatewayFeed(String versionName) {
        // No cursor here; loadFeed and defaultUrl use this form, while startLoad passes its
        // cursor.
        this(null, versionName);
    }

    /**
     * Returns null when this feed is turned off and cached is false.
     */
    public static Feed loadFeed(boolean cached, boolean refresh) {
        if (AppPrefs.FeedPrefs.isBibleGatewayVerseEnabled() || cached) {
            String versionName = AppPrefs.FeedPrefs.getBibleGatewayVersion();
            return new BibleGatewayFeed(versionName).loadOrFetch(cached, refresh);
        }
        return null;
    }

    public static boolean startLoad(IntCursor intCursor, FeedLoader.LoadListener listener) {
        String versionName = AppPrefs.FeedPrefs.getBibleGatewayVersion();
        // intCursor is dereferenced for its repeating flag, so startLoad needs a non-null cursor.
        return new BibleGatewayFeed(intCursor, versionName).load(listener, intCursor.repeating);
    }

    public static String defaultUrl() {
        String versionName = AppPrefs.FeedPrefs.getBibleGatewayVersion();
        // Builds an instance only to resolve the preferred version to its numeric id for the URL.
        return new BibleGatewayFeed(versionName).feedUrl();
    }

    private com.talvovo.devotion.data.feeds.BibleGatewayFeed buildFeed(BibleGatewayItem entry) {
        String verseNotice = App.getInstance().getString(R.string.site_bible_gateway_copyright_widget);
        String shortCopyright = App.getInstance().getString(R.string.site_bible_gateway_copyright);
        String copyrightHost = App.getInstance().getString(R.string.site_bible_gateway_copyright_link);
        // first line only, without a leading and a trailing entity
        String verseText = entry.description.trim().split("<br/>")[0];
        // Example: "&ldquo;For God so loved&rdquo;" loses everything up to the first semicolon,
        // giving "For God so loved&rdquo;", and then everything from the last ampersand, giving
        // "For God so loved".
        if (verseText.startsWith("&")) {
            verseText = verseText.substring(verseText.indexOf(";") + 1);
            if (verseText.endsWith(";"))
                verseText = verseText.substring(0, verseText.lastIndexOf("&"));
        }

        // Argument order matters: the resolved version name goes before the verse text, and the
        // entry's version name, copied in by parseFeed, goes after the title.
        Feed config = new Feed(
                this.locale,
                this.rtl,
                this.languageCode,
                this.versionName,
                verseText,
                entry.title,
                entry.versionName,
                verseNotice,
                shortCopyright,
                copyrightHost
        );
        return new com.talvovo.devotion.data.feeds.BibleGatewayFeed(config);
    }

    @Override
    protected com.talvovo.devotion.data.feeds.BibleGatewayFeed createFeed() {
        return new com.talvovo.devotion.data.feeds.BibleGatewayFeed(super.loadCachedVerse());
    }

    @Override
    protected com.talvovo.devotion.data.feeds.BibleGatewayFeed parseFeed(Reader reader) {
        XmlFeedParser<BibleGatewayItem> parser = new BibleGatewayParser();
        try {
            // Only the first parsed entry is used, and an empty list falls through to null. Any
            // exception in parsing or in buildFeed is logged and also ends in null.
            List<BibleGatewayItem> entries = parser.parse(reader, 1);
            if (entries.size() > 0) {
                BibleGatewayItem entry = entries.get(0);
                // The resolved name and locale are copied onto the entry so that buildFeed can
                // read them from the item.
                entry.versionName = this.versionName;
                entry.locale = this.locale;
                return buildFeed(entry);
            }
        } catch (Exception reason) {
            timber.log.Timber.e(reason);
        }
        return null;
    }

    @Override
    protected void deliver(com.talvovo.devotion.data.feeds.BibleGatewayFeed feed) {
        super.notifyVerse(feed, feed.getConfig());
    }

    @Override
    protected void saveFeed(com.talvovo.devotion.data.feeds.BibleGatewayFeed feed) {
        // Because && short-circuits, resolveVerseText runs only while the id is still "31" and the
        // feed code is "OFFLINE". When it returns true, the id becomes "00" and the code takes the
        // version name, both before the verse is saved.
        if (this.versionId.equals("31") && "OFFLINE".equals(this.versionCode) && resolveVerseText(feed.getConfig())) {
            this.versionId = "00";
            this.versionCode = this.versionName;
        }
        super.saveVerse(feed.getConfig());
    }

    @Override
    protected String siteName() {
        return "biblegateway";
    }

    @Override
    protected String feedUrl() {
        // Only the numeric version id varies in the URL; it is "31" when the constructor found no
        // match.
        return String.format(Locale.ENGLISH, "https://www.biblegateway.com/usage/votd/rss/votd.rdf?version_id=%s", this.versionId);
    }

    /**
     * Holds one RSS item while parsing; versionName and locale are set afterwards by parseFeed,
     * not by the parser.
     */
    private static class BibleGatewayItem {
        private BibleGatewayItem() {
        }

        public String title;
        public String link;
        String guid;
        String description;
        String pubDate;
        public String versionName;
        public Locale locale;
    }

    private static class BibleGatewayParser extends XmlFeedParser<BibleGatewayItem> {
        private static class BibleGatewayItemFactory implements EntryFactory<BibleGatewayItem> {
            private BibleGatewayItemFactory() {
            }

            @Override
            public BibleGatewayItem create() {
                return new BibleGatewayItem();
            }
        }

        BibleGatewayParser() {
            // Tag names map to the integer codes that handleTag switches on. The first map is
            // empty and handleAttribute ignores attributes. Code 2 has no tag in this map.
            super(new HashMap(), new HashMap<String, Integer>() {
                {
                    put("title", 1);
                    put("guid", 3);
                    put("dc:date", 4);
                    put("content:encoded", 5);
                }
            }, "item", new BibleGatewayItemFactory());
        }

        @Override
        protected void handleAttribute(Integer code, String tag, String text) {
        }

        @Override
        protected void handleTag(XmlPullParser xpp, Integer code, String tag, BibleGatewayItem entry) throws IOException, XmlPullParserException {
            switch (code) {
                case 1:
                    entry.title = readText(xpp, tag);
                    return;
                case 3:
                    // Since no link tag is mapped, guid supplies both link and guid.
                    entry.link = entry.guid = readText(xpp, tag);
                    return;
                case 4:
                    entry.pubDate = readText(xpp, tag);
                    return;
                case 5:
                    // content:encoded is the description that buildFeed cuts down to the verse
                    // text.
                    entry.description = readText(xpp, tag);
                    return;
                default:
                    return;
            }
        }
    }
}
