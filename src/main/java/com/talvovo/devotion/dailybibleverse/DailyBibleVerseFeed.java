/*
 * Fetches an Atom feed from a fixed URL, reads its first entry and turns that entry's HTML content
 * into a verse Feed plus a FeedSettings holding the devotion text, which the FeedLoader base class
 * delivers and saves. The constructor searches the site's languages for the version whose code
 * matches the preferred source name and takes its id, translation and locale from it. parseFeed
 * runs DailyVerseParser over the response, stamps the first entry with the source name and locale,
 * and hands it to buildFeed. saveFeed may switch translation and versionId before saving when the
 * chosen version is a local Bible.
 */
package com.talvovo.devotion.dailybibleverse;

import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.data.feeds.Feed;
import com.talvovo.devotion.data.feeds.FeedSettings;
import com.talvovo.devotion.data.feeds.Language;
import com.talvovo.devotion.data.feeds.Languages;
import com.talvovo.devotion.data.feeds.Version;
import com.talvovo.devotion.data.style.IntCursor;
import com.talvovo.devotion.data.settings.AppPrefs;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DailyBibleVerseFeed extends FeedLoader<com.talvovo.devotion.data.feeds.DailyBibleVerseFeed> {

    /**
     * These defaults stay when no version matches; saveFeed tests translation against "OFFLINE"
     * and versionId against "31".
     */
    private String translation = "NIV";
    private Locale locale = Locale.getDefault();
    /**
     * transient keeps versionId out of Java serialization.
     */
    private transient String versionId = "31";
    private final String sourceName;

    /**
     * The first version whose code equals sourceName sets versionId and translation. If nothing
     * matches, "NIV", "31" and the default locale stay. sourceName must not be null, because it is
     * the receiver of equals.
     */
    private DailyBibleVerseFeed(final IntCursor cursor, final String sourceName) {
        super(cursor);
        this.sourceName = sourceName;

        // pick up the version matching the configured source
        for (Language lang : Languages.get(siteName(), false)) {
            for (Version version : lang.versions) {
                if (sourceName.equals(version.code)) {
                    this.versionId = version.id;
                    this.translation = version.bgCode;
                    // The language locale replaces the default unless the default is en_US and the
                    // language code is "EN". For example, a default of fr_FR with code "EN" gives
                    // new Locale("EN"), whose language is "en".
                    if (!locale.equals(Locale.US) || !"EN".equals(lang.code))
                        this.locale = new Locale(lang.code);
                    // Only the first match counts; later languages are not searched.
                    return;
                }
            }
        }
    }

    /**
     * Used by loadFeed, so that path runs with a null cursor.
     */
    private DailyBibleVerseFeed(String sourceName) {
        this(null, sourceName);
    }

    @Nullable
    public static com.talvovo.devotion.data.feeds.Feed loadFeed(boolean cached, boolean refresh) {
        // A disabled feed still serves cached reads; it returns null only for a non-cached
        // request.
        if (!AppPrefs.FeedPrefs.isDailyBibleVerseEnabled() && !cached) return null;

        final String sourceName = AppPrefs.FeedPrefs.getDailyBibleVerseVersion();
        return new DailyBibleVerseFeed(sourceName).loadOrFetch(cached, refresh);
    }

    public static boolean startLoad(IntCursor cursor, LoadListener listener) {
        final String sourceName = AppPrefs.FeedPrefs.getDailyBibleVerseVersion();
        // cursor must not be null, because cursor.repeating is read here.
        return new DailyBibleVerseFeed(cursor, sourceName).load(listener, cursor.repeating);
    }

    public static String defaultUrl() {
        return "http://www.thedailybibleverse.org/feed/atom";
    }

    private static class DailyVerseParser extends XmlFeedParser<DailyVerseEntry> {

        DailyVerseParser() {
            // The numbers are the codes that handleTag switches on, so the two must be kept in
            // step. Each item is read from an "entry" element.
            super(new HashMap<>(), new HashMap<String, Integer>() {{
                put("author", 0);
                put("title", 1);
                put("link", 2);
                put("id", 3);
                put("updated", 4);
                put("published", 5);
                put("summary", 6);
                put("content", 7);
            }}, "entry", new Factory());
        }

        /**
         * Attributes carry nothing this feed needs, so they are ignored.
         */
        @Override
        protected void handleAttribute(Integer tagCode, String path, String text) {
        }

        @Override
        protected void handleTag(XmlPullParser parser, Integer code, String name, DailyVerseEntry entry) throws IOException, XmlPullParserException {
            switch (code) {
                case 0:
                    // The author element is consumed without being stored, so its child tags are
                    // never handed to the later cases.
                    skip(parser);
                    break;
                case 1:
                    entry.title = readText(parser, name);
                    break;
                case 2:
                    entry.link = readText(parser, name);
                    break;
                case 3:
                    entry.entryId = readText(parser, name);
                    break;
                case 4:
                    entry.updated = readText(parser, name);
                    break;
                case 5:
                    entry.published = readText(parser, name);
                    break;
                case 6:
                    entry.summary = readText(parser, name);
                    break;
                case 7:
                    entry.content = readText(parser, name);
                    break;
            }
        }

        static class Factory implements XmlFeedParser.EntryFactory<DailyVerseEntry> {
            @Override
            public DailyVerseEntry create() {
                return new DailyVerseEntry();
            }
        }
    }

    /**
     * The parser fills the text fields; versionCode and locale are overwritten in parseFeed before
     * buildFeed reads them.
     */
    private static class DailyVerseEntry {
        public String title;
        public String link;
        public String entryId;
        public String summary;
        String updated;
        String published;
        public String content;
        public String versionCode;
        public Locale locale = Locale.getDefault();
    }

    /**
     * The content must hold a blockquote with a p and a div. The div text must have a '(' after
     * its first space and, unless the version is a local Bible, a ')' after that, or substring
     * throws; parseFeed then returns null.
     */
    private com.talvovo.devotion.data.feeds.DailyBibleVerseFeed buildFeed(DailyVerseEntry verse) {
        Document html = org.jsoup.Jsoup.parse(verse.content);/*html doc*/
        Element blockquote = html.select("blockquote").first();
        Element verseElement = blockquote.select("p").first();
        Element referenceElement = blockquote.select("div").first();

        String verseText = verseElement.text().trim();
        String referenceLine = referenceElement.text().trim();
        // text between the first space and the opening parenthesis
        String reference = referenceLine.substring(referenceLine.indexOf(" ") + 1, referenceLine.indexOf("(") - 1);

        String verseNotice = App.getInstance().getString(R.string.site_the_daily_bible_verse_copyright_widget);
        String shortCopyright = App.getInstance().getString(R.string.site_the_daily_bible_verse_copyright);
        String copyrightHost = App.getInstance().getString(R.string.site_the_daily_bible_verse_copyright_link);

        // Example: "A bc (D)" gives "D". A local Bible keeps the sourceName set in parseFeed,
        // because resolveVerseText looks the Bible up by this code.
        if (!"OFFLINE".equals(translation))
            verse.versionCode = referenceLine.substring(referenceLine.indexOf("(") + 1, referenceLine.indexOf(")"));
        // The verse text and reference are plain strings taken before the DOM edits below, so
        // those edits do not change the verse feed.
        com.talvovo.devotion.data.feeds.Feed verseFeed =
                new com.talvovo.devotion.data.feeds.Feed(verse.locale, false,
                        "EN", sourceName, verseText, reference,
                        verse.versionCode, verseNotice, shortCopyright, copyrightHost);

        // Everything from here on shapes the devotion HTML: each image, the last link and the last
        // paragraph of the whole document are removed.
        org.jsoup.select.Elements imgEles = html.select("img");
        if (imgEles != null) {
            imgEles.remove();
        }
        Node sourceEle = html.select("a").last();
        if (sourceEle != null) {
            sourceEle.remove();
        }
        // If the verse's own p inside the blockquote is the last p in the document, it is the one
        // removed.
        Node paragraph = html.select("p").last();
        if (paragraph != null) {
            paragraph.remove();
        }
        // Two identical passes remove up to two trailing br children of body; a third would stay.
        Element breaker = html.body().children().last();
        if (breaker != null) {
            String tag = breaker.tagName().toLowerCase();
            if ("br".equals(tag)) {
                breaker.remove();
            }
        }
        breaker = html.body().children().last();
        if (breaker != null) {
            String tag = breaker.tagName().toLowerCase();
            if ("br".equals(tag)) {
                breaker.remove();
            }
        }
        // The blockquote, now without those parts, is renamed to a b element in the saved devotion
        // HTML.
        blockquote.tagName("b");

        String devotionContent = html.html();
        FeedSettings settings = new FeedSettings(verse.locale, devotionContent,
                R.string.site_the_daily_bible_verse_devotion_link, shortCopyright, copyrightHost);

        return new com.talvovo.devotion.data.feeds.DailyBibleVerseFeed(verseFeed, settings);
    }



    @NotNull
    @Override
    protected String siteName() {
        return "thedailybibleverse";
    }

    @NotNull
    @Override
    protected com.talvovo.devotion.data.feeds.DailyBibleVerseFeed createFeed() {
        // Builds the feed from the verse and devotion the base class has cached instead of
        // fetching.
        return new com.talvovo.devotion.data.feeds.DailyBibleVerseFeed(super.loadCachedVerse(), super.loadCachedDevotion());
    }

    @NotNull
    @Override
    protected String feedUrl() {
        return defaultUrl();
    }

    @Nullable
    @Override
    protected com.talvovo.devotion.data.feeds.DailyBibleVerseFeed parseFeed(@NotNull Reader contentReader) {
        XmlFeedParser<DailyVerseEntry> parser = new DailyVerseParser();
        try {
            // Only the first returned entry is used; an empty list falls through to null.
            List<DailyVerseEntry> verses = parser.parse(contentReader, 1);
            if (verses.size() > 0) {
                DailyVerseEntry verse = verses.get(0);
                // buildFeed keeps this sourceName as the version code for a local Bible and
                // replaces it otherwise.
                verse.versionCode = sourceName;
                verse.locale = locale;
                return buildFeed(verse);
            }
        } catch (Exception e) {
            timber.log.Timber.e(e);
        }
        return null;
    }

    @Override
    protected void deliver(@NotNull com.talvovo.devotion.data.feeds.DailyBibleVerseFeed feeds) {
        // The verse listener is notified before the devotion listener.
        super.notifyVerse(feeds, feeds.getConfig());
        super.notifyDevotion(feeds, feeds.getSettings());
    }

    @Override
    protected void saveFeed(@NotNull com.talvovo.devotion.data.feeds.DailyBibleVerseFeed feed) {
        if (feed.getConfig() != null) {
            // True when the matched version had id "31" and bgCode "OFFLINE". On success
            // translation and versionId change, so the same instance does not resolve again. The
            // verse is saved whether or not the lookup succeeds.
            if (versionId.equals("31") && "OFFLINE".equals(translation)) {
                if (resolveVerseText(feed.getConfig())) {
                    translation = sourceName;
                    versionId = "00";
                }
            }
            super.saveVerse(feed.getConfig());
        }
        if (feed.getSettings() != null) {
            super.saveDevotion(feed.getSettings());
        }
    }
}
