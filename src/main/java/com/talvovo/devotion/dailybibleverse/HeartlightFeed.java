/*
 * Loads the daily verse and devotion from one RSS feed. The constructor matches the requested
 * version code against the site's language list to set the version id, name and locale. parseFeed
 * reads the first RSS item through RssParser, and buildFeed splits its description into verse text
 * and reference. The rest of the description, stripped of images and a closing credit paragraph,
 * becomes the devotion settings. saveFeed writes both caches, optionally replacing the verse with
 * text from a local bible, and deliver hands the verse to the listener and the devotion to the
 * result callback.
 */
package com.talvovo.devotion.dailybibleverse;

import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.data.feeds.Feed;
import com.talvovo.devotion.data.feeds.FeedSettings;
import com.talvovo.devotion.data.feeds.HeartLightFeed;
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

import org.jsoup.select.Elements;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Loader for the Heartlight RSS feed.
 */
public class HeartlightFeed extends FeedLoader<HeartLightFeed> {

    /**
     * Defaults kept when no listed version matches the requested code; saveFeed compares versionId
     * and versionName to decide on a local lookup.
     */
    private String versionName = "NIV";
    private transient String versionId = "31";
    private Locale locale = Locale.getDefault();
    private final String requestedVersion;

    private HeartlightFeed(final IntCursor request, final String version) {
        super(request);
        requestedVersion = version;

        // stops at the first version matching the requested one
        languages:
        for (final Language language : Languages.get(siteName(), false)) {
            for (final Version ver : language.versions) {
                if (version.equals(ver.code)) {
                    versionId = ver.id;
                    versionName = ver.bgCode;
                    // The default locale is kept only when it is en_US and the language is "EN".
                    // Otherwise it becomes the language's code: "ES" gives a Spanish locale, and a
                    // French device reading "EN" gets an English one.
                    if (!locale.equals(Locale.US) || !"EN".equals(language.code)) {
                        locale = new Locale(language.code);
                    }
                    break languages;
                }
            }
        }
    }

    /**
     * Used by loadFeed, where no listener is attached, so the request cursor is null.
     */
    private HeartlightFeed(final String requestedVersion) {
        this(null, requestedVersion);
    }

    /**
     * With cached set, the disk cache is read even when the feed is disabled in preferences; a
     * live fetch returns null when it is disabled.
     */
    public static Feed loadFeed(final boolean cached, final boolean refresh) {
        if (!AppPrefs.FeedPrefs.isHeartLightVerseEnabled() && !cached) {
            return null;
        }
        String version = AppPrefs.FeedPrefs.getHeartLightVersion();
        return new HeartlightFeed(version).loadOrFetch(cached, refresh);
    }

    /**
     * A repeating request is served from the cache first; otherwise it goes to the network.
     */
    public static boolean startLoad(IntCursor request, LoadListener listener) {
        String version = AppPrefs.FeedPrefs.getHeartLightVersion();
        return new HeartlightFeed(request, version).load(listener, request.repeating);
    }

    public static String defaultUrl() {
        return "https://feeds.feedburner.com/hl-devos-votd";
    }

    /**
     * The description must hold a "</a>" with an em dash entity before it. With neither, a
     * substring call throws, and parseFeed turns that into null. For "Love is patient &#8212; <a
     * href=x>1 Cor 13:4</a> more", the verse is "Love is patient" and the link part is "<a
     * href=x>1 Cor 13:4</a>". The +4 keeps the closing tag.
     */
    private HeartLightFeed buildFeed(final Entry rssEntry) {
        int pos = rssEntry.description.indexOf("</a>") + 4;
        String mainContent = rssEntry.description.substring(0, pos);
        // The numeric dash entity is preferred; the named one is only tried when it is absent.
        int dashPos = mainContent.lastIndexOf("&#8212;");
        if (dashPos < 0) {
            dashPos = mainContent.lastIndexOf("&mdash;");
        }
        // Both halves come from the text up to the first closing link tag, so anything after it is
        // ignored here.
        String[] verseParts = {
                mainContent.substring(0, dashPos).trim(),
                mainContent.substring(mainContent.indexOf("<a")).trim()
        };

        final String verse = verseParts[0];
        // Jsoup keeps only the link's visible text, e.g. "1 Cor 13:4".
        String reference = org.jsoup.Jsoup.parse(verseParts[1]).text();
        final String verseNotice = App.getInstance().getString(R.string.site_heart_light_copyright_widget);
        final String webLink;

        String safeCopyright = !org.jsoup.internal.StringUtil.isBlank(rssEntry.copyright) && rssEntry.copyright.length() > 10
                ? rssEntry.copyright.replace("Inc. ", "Inc.<br/>")
                : App.getInstance().getString(R.string.site_heart_light_copyright);
        webLink = App.getInstance().getString(R.string.site_heart_light_copyright_link);
        final Feed feed =
                new Feed(
                        rssEntry.locale, false, "EN", requestedVersion, verse,
                        reference, rssEntry.versionCode, verseNotice,
                        safeCopyright,
                        webLink);

        // The devotion is built from the whole description, not the part cut at the link, and
        // every image is removed.
        org.jsoup.nodes.Element doc = org.jsoup.Jsoup.parse(rssEntry.description);
        Elements images = doc.select("img");
        if (images != null) {
            images.remove();
        }

        // Only the last paragraph is checked, and it is dropped only if its text contains
        // "Heartlight".
        final org.jsoup.nodes.Element p = doc.select("p").last();
        if (p != null) {
            final String text = p.text();
            if (!org.jsoup.internal.StringUtil.isBlank(text) && text.contains("Heartlight")) {
                p.remove();
            }
        }

        final String description = doc.html();
        final FeedSettings settings = new FeedSettings(rssEntry.locale,
                description,
                R.string.site_heart_light_devotion_link,
                safeCopyright,
                webLink
        );
        return new HeartLightFeed(feed, settings);
    }

    @Override
    protected HeartLightFeed createFeed() {
        // Both parts come from the disk caches and either may be null; startRequest separately
        // checks that a verse is cached.
        return new HeartLightFeed(loadCachedVerse(), loadCachedDevotion());
    }

    @Override
    protected HeartLightFeed parseFeed(final Reader reader) {
        final XmlFeedParser<Entry> parser = new RssParser();

        try {
            // Only the first item is used. Its version code is set to the requested code in upper
            // case, and its locale to the one chosen in the constructor.
            final List<Entry> entries = parser.parse(reader, 1);

            if (entries.size() > 0) {
                final Entry rssEntry = entries.get(0);
                rssEntry.versionCode = requestedVersion.toUpperCase();
                rssEntry.locale = locale;
                return buildFeed(rssEntry);
            }
        } catch (final Exception e) {
            // Any failure in parsing or in buildFeed, such as a description without a closing link
            // tag, leads to a null result.
            timber.log.Timber.e(e);
        }

        return null;
    }

    @Override
    protected void deliver(final HeartLightFeed feed) {
        // The verse goes to the load listener first, then the devotion to the result callback. A
        // missing verse also triggers onEmpty through notifyFailure before notifyDevotion runs.
        super.notifyVerse(feed, feed.getConfig());
        super.notifyDevotion(feed, feed.getSettings());
    }

    @Override
    protected void saveFeed(final HeartLightFeed feed) {
        final Feed config = feed.getConfig();
        if (config != null) {
            // This runs only when the matched version carries the name "OFFLINE" and the id
            // "31". resolveVerseText rewrites the config's reference and text before it is saved.
            // Resetting the fields means later saves from this loader skip the local lookup.
            if (versionId.equals("31") && "OFFLINE".equals(versionName) && resolveVerseText(config)) {
                // verse text was resolved from the local bible
                versionId = "00";
                versionName = requestedVersion;
            }
            // The verse is saved even when local resolution fails, keeping the feed's own text.
            super.saveVerse(config);
        }

        // The devotion cache is written independently of the verse.
        final FeedSettings settings = feed.getSettings();
        if (settings != null) {
            super.saveDevotion(settings);
        }
    }

    @Override
    protected String siteName() {
        return "heartlight";
    }

    @Override
    protected String feedUrl() {
        return defaultUrl();
    }

    /* Parser for Heartlight RSS */
    private static class RssParser extends XmlFeedParser<Entry> {

        private String copyright = "";

        RssParser() {
            // channel tags, then item tags
            super(new HashMap<String, Integer>() {{
                put("copyright", 1);
            }},
                    new HashMap<String, Integer>() {{
                        put("title", 1);
                        put("link", 2);
                        put("guid", 3);
                        put("pubDate", 4);
                        put("description", 5);
                        put("enclosure", 6);
                        put("feedburner:origLink", 7);
                    }},
                    "item",
                    new ItemFactory());
        }

        @Override
        protected void handleAttribute(final Integer token, final String tag, final String value) {
            if (token == 1) {
                copyright = value;
            }
        }

        // reads the item fields from xml
        @Override
        protected void handleTag(final XmlPullParser parser, final Integer token,
                                     final String tag, final Entry entry) throws IOException, XmlPullParserException {
            switch (token) {
                case 1:
                    entry.copyright=copyright;
                    entry.title = readText(parser, tag);
                    break;
                case 2:
                    entry.link = readText(parser, tag);
                    break;
                case 3:
                    entry.guid = readText(parser, tag);
                    break;
                case 4:
                    entry.pubDate = readText(parser, tag);
                    break;
                case 5:
                    entry.description = readText(parser, tag);
                    break;
                case 6:
                    // The url attribute must be read before readText moves the parser past the
                    // element.
                    entry.enclosureUrl = readAttribute(parser, "url");
                    readText(parser, tag);
                    break;
                case 7:
                    entry.originalLink = readText(parser, tag);
                    break;
                default:
                    break;
            }
        }

        static class ItemFactory implements XmlFeedParser.EntryFactory<Entry> {
            @Override
            public Entry create() {
                // Supplies an empty Entry for the parser to fill.
                return new Entry();
            }
        }
    }

    private static class Entry {
        public String title;
        public String link;
        /**
         * Overwritten in parseFeed with the locale resolved in the constructor.
         */
        public Locale locale = Locale.getDefault();
        public String versionCode;
        public String copyright;

        String guid, pubDate, description, enclosureUrl, originalLink;
    }
}
