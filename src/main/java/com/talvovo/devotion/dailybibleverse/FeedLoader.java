/*
 * Provides the shared fetch, cache and delivery flow for the daily verse sources; each subclass
 * supplies the feed URL, a site name for cache files, a parser, and how to build, save and deliver
 * its typed result. load stores the callbacks and then either delivers straight from the disk
 * cache or enqueues an OkHttp call. onResponse parses the body, writes the caches through
 * saveFeed, then calls deliver, which reports through notifyVerse and notifyDevotion. loadOrFetch
 * runs the same response handling synchronously and then returns whatever verse is on disk.
 */
package com.talvovo.devotion.dailybibleverse;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talvovo.devotion.App;
import com.talvovo.devotion.data.feeds.FavoriteFeed;
import com.talvovo.devotion.data.feeds.Feed;
import com.talvovo.devotion.data.feeds.FeedSettings;
import com.talvovo.devotion.data.reader.Book;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.data.reader.Verse;
import com.talvovo.devotion.people.importer.PersonImporter;
import com.talvovo.devotion.data.style.IntCursor;
import com.talvovo.devotion.util.BookPaths;
import com.talvovo.devotion.util.FileUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class FeedLoader<T extends FavoriteFeed> implements Callback {

    /**
     * Handed back unchanged to LoadListener callbacks so the caller can tell which request
     * finished.
     */
    private final IntCursor request;
    private LoadListener listener;
    /**
     * Non-null only when the listener given to load also implements ResultCallback.
     */
    private ResultCallback resultCallback;

    public interface LoadListener {

        /**
         * startLoad passes a null item here when the request position matches no source.
         */
        void onLoaded(IntCursor request, DevotionItem item);

        void onError(IntCursor request);
    }

    public interface ResultCallback {

        /**
         * Called with the loaded devotion.
         *
         * @param devotionItem loaded devotion
         */
        void onResult(DevotionItem devotionItem);

        /**
         * Called when no devotion is available.
         */
        void onEmpty();
    }

    public FeedLoader(final IntCursor request) {
        timber.log.Timber.d(this.getClass().getName());
        this.request = request;
    }

    /**
     * Cache file names are the lowercased site name plus a suffix, e.g.
     * "heartlight.info.devotion"; both files live in the feeds directory.
     */
    private String devotionCacheName() {
        return String.format("%s.info.devotion", this.siteName().toLowerCase());
    }

    private String verseCacheName() {
        return String.format("%s.info.verse", this.siteName().toLowerCase());
    }

    // drops a trailing letter, e.g. "16a"
    private int parseVerseNumber(final String value) {
        // Only one trailing character is checked and the rest is trimmed, so "16a" gives 16 and "
        // 7" gives 7; an empty value throws, which resolveVerseText catches.
        return Integer.parseInt(
                (Character.isDigit(value.charAt(value.length() - 1)) ? value
                        : value.substring(0, value.length() - 1)).trim());
    }

    /**
     * Maps a source index to that loader's loadFeed with cached set and refresh clear; for
     * HeartlightFeed this only reads the disk cache. Any other index gives an empty Feed rather
     * than null.
     */
    public static Feed loadByType(int index) {
        switch (index) {
            case 4:
                return DailyVersesFeed.loadFeed(true, false);
            case 1:
                return HeartlightFeed.loadFeed(true, false);
            case 2:
                return ChristianityFeed.loadFeed(true, false);
            case 3:
                return DailyBibleVerseFeed.loadFeed(true, false);
            case 0:
                return BibleGatewayFeed.loadFeed(true, false);
        }
        return new Feed();
    }

    /**
     * A listener that also implements ResultCallback receives both onError and onEmpty.
     */
    private void notifyFailure() {
        if (listener != null) {
            listener.onError(request);
        }
        if (resultCallback != null) {
            resultCallback.onEmpty();
        }
    }


    /**
     * With cacheFirst and a cached verse, the result is delivered synchronously on the calling
     * thread and no request is made. Otherwise the call is enqueued, and results arrive later on
     * an OkHttp background thread through onResponse or onFailure.
     */
    private boolean startRequest(final boolean cacheFirst) {
        if (cacheFirst) {
            final T feed = this.createFeed();
            // createFeed may build its result from cached data, so the verse cache is checked
            // separately before the cached path is taken.
            if (feed != null && loadCachedVerse() != null) {
                deliver(feed);
                return true;
            }
        }

        Request.Builder builder = new Request.Builder();
        builder.url(feedUrl());
        Call call = App.createHttpClient(false).newCall(builder.build());
        call.enqueue(this);
        return true;
    }

    /**
     * Dispatches on the request position, using the same indices as loadByType; an unknown
     * position reports a null item through onLoaded and returns false.
     */
    public static boolean startLoad(final IntCursor request, final LoadListener listener) {
        switch (request.getPosition()) {
            case 4:
                return DailyVersesFeed.startLoad(request, listener);
            case 1:
                return HeartlightFeed.startLoad(request, listener);
            case 2:
                return ChristianityFeed.startLoad(request, listener);
            case 3:
                return DailyBibleVerseFeed.startLoad(request, listener);
            case 0:
                return BibleGatewayFeed.startLoad(request, listener);
            default:
                listener.onLoaded(request, null);
        }
        return false;
    }

    @Override
    public void onResponse(final Call call, final Response response) {
        // Non-2xx status codes are reported as failures without reading the body.
        if (!response.isSuccessful()) {
            timber.log.Timber.e("Unexpected code: %s", response.toString());
            notifyFailure();
            return;
        }
        ResponseBody body = response.body();
        try {
            T feed = null;
            try {
                if (body != null) {
                    // parseFeed returns null for unparseable input, which is then reported as a
                    // failure.
                    feed = parseFeed(body.charStream());
                    response.close();
                }
                if (feed != null) {
                    // The cache is written before delivery, so the disk already holds the new data
                    // when listeners run. Exceptions from saving or from listener code inside
                    // deliver are caught below and also end in notifyFailure.
                    saveFeed(feed);
                    deliver(feed);
                } else {
                    notifyFailure();
                }
            } catch (Exception e) {
                timber.log.Timber.e(e);
                notifyFailure();
            }
        } finally {
            // Closes the body on every path through the try block, whether parsing succeeded or
            // threw.
            FileUtils.closeQuietly(body);
        }
    }

    @Override
    public void onFailure(final Call call, final IOException e) {
        timber.log.Timber.e(e);
        notifyFailure();
    }

    protected abstract String siteName();

    protected abstract String feedUrl();

    /**
     * Returns null when the cache file is missing, blank, or cannot be read or parsed; errors are
     * only logged.
     */
    protected FeedSettings loadCachedDevotion() {
        try {
            Gson parser = new GsonBuilder().create();
            final File dir = BookPaths.getFeedsDir();
            final File infoFile = new File(dir, devotionCacheName());
            if (!infoFile.exists()) {
                return null;
            }
            final String jobject = FileUtils.readFileText(infoFile);
            if (org.jsoup.internal.StringUtil.isBlank(jobject)) {
                return null;
            }
            return parser.fromJson(jobject, FeedSettings.class);
        } catch (Exception e) {
            timber.log.Timber.e(e);
        }
        return null;
    }

    protected abstract T createFeed();

    /**
     * Same rules as loadCachedDevotion, applied to the verse cache file.
     */
    protected Feed loadCachedVerse() {
        try {
            Gson parser = new GsonBuilder().create();
            final File dir = BookPaths.getFeedsDir();
            final File infoFile = new File(dir, verseCacheName());
            if (!infoFile.exists()) {
                return null;
            }
            final String jobject = FileUtils.readFileText(infoFile);
            if (org.jsoup.internal.StringUtil.isBlank(jobject)) {
                return null;
            }
            return parser.fromJson(jobject, Feed.class);
        } catch (Exception e) {
            timber.log.Timber.e(e);
        }
        return null;
    }

    /**
     * Replaces the feed's text and reference with verses read from the local bible for
     * feed.versionCode. "John 3:16-18,20" splits into book "John" (text before the last space
     * ahead of the colon), chapter 3 and verse tokens. Each verse gets the id book * 1000000 +
     * chapter * 1000 + verse, so book number 5 gives 5003016, 5003017, 5003018 and 5003020.
     * Returns true only if some verse text was found and the book is listed; the feed is changed
     * only then.
     */
    protected boolean resolveVerseText(Feed feed) {
        try {
            final String[] chapterVerse = feed.reference.split(":"); // assuming single chapter
            final Map<String, Integer> books = new PersonImporter().getBookNumbers();
            final String bookName = chapterVerse[0].substring(0, chapterVerse[0].lastIndexOf(" "));
            // An unknown book name yields null, and unboxing it throws into the catch below, so
            // the method returns false.
            final int bookNumber = books.get(bookName);
            final int chapterNumber = Integer.parseInt(chapterVerse[0].substring(bookName.length()).trim());
            // A reference without a colon fails here and also ends in the catch.
            final String verses = chapterVerse[1];
            final String[] tokens = verses.split(",");
            // Keeps the order of the reference and drops repeats, e.g. "16-18,17" asks for 16, 17
            // and 18 once each.
            final LinkedHashSet<Integer> selectedIds = new LinkedHashSet<>();
            for (final String token : tokens) {
                final String[] rangeTokens = token.split("-");
                final int start = this.parseVerseNumber(rangeTokens[0]);
                final int finish = rangeTokens.length > 1 ? this.parseVerseNumber(rangeTokens[1]) : start;
                for (int verseNumber = start; verseNumber <= finish; verseNumber++) {
                    selectedIds.add(bookNumber * 1000000 + chapterNumber * 1000 + verseNumber);
                }
            }
            final BookMeta meta = BookMeta.getBible(feed.versionCode, true);
            final List<Verse> selected = App.getAnalytics().verseTextDao(meta).getVersesByIds(selectedIds);
            String bookCode = null;
            String separator = "";
            final StringBuilder sb = new StringBuilder();
            // Null entries are skipped; text is joined with single spaces in the order the DAO
            // returns it.
            for (final Verse verse : selected) {
                if (verse == null) continue;
                bookCode = verse.getBookCode();
                sb.append(separator);
                sb.append(verse.getWord());
                separator = " ";
            }
            if (sb.length() > 0 && !TextUtils.isEmpty(bookCode)) {
                for (final Book book : App.getAnalytics().bookDao(meta).loadBooks(meta)) {
                    if (bookNumber == book.id) {
                        // The reference is rewritten with the book title from that bible,
                        // formatted in the bible's language, and the original verse string.
                        feed.reference = String.format(new Locale(meta.language), "%s %s:%s", book.getTitle(), chapterNumber, verses);
                        feed.text = sb.toString();
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            timber.log.Timber.e(ex);
        }
        return false;
    }

    protected abstract T parseFeed(final Reader reader);

    /**
     * Only acts when load received a ResultCallback; null settings lead to onEmpty.
     */
    protected void notifyDevotion(final FavoriteFeed favorite, final FeedSettings settings) {
        if (resultCallback != null) {
            if (settings != null) {
                final DevotionItem item = new DevotionItem(favorite, settings);
                resultCallback.onResult(item);
            } else {
                resultCallback.onEmpty();
            }
        }
    }

    protected abstract void deliver(final T feed);

    /**
     * Only acts when a listener is set; a null feed goes through notifyFailure, which also signals
     * onEmpty.
     */
    protected void notifyVerse(final FavoriteFeed favorite, final Feed feed) {
        if (listener != null) {
            if (feed != null) {
                final DevotionItem item = new DevotionItem(favorite, feed);
                listener.onLoaded(request, item);
            } else {
                notifyFailure();
            }
        }
    }

    /**
     * Callbacks must be stored before the request starts, because the cache path delivers
     * synchronously inside startRequest.
     */
    boolean load(final LoadListener listener, final boolean cacheFirst) {
        this.listener = listener;
        this.resultCallback = listener instanceof ResultCallback ? (ResultCallback) listener : null;
        return startRequest(cacheFirst);
    }

    /**
     * Blocking variant: the call executes on the calling thread, and onResponse saves the parsed
     * feed. When no listener has been set, its delivery reaches no callback. The result is read
     * back from the verse cache, so a failed fetch still returns the previously cached verse, or
     * null if there is none.
     */
    Feed loadOrFetch(final boolean cached, final boolean refresh) {
        if (cached) {
            return loadCachedVerse();
        }
        try {
            Request.Builder builder = new Request.Builder();
            builder.url(feedUrl());
            Call call = App.createHttpClient(refresh).newCall(builder.build());
            onResponse(call, call.execute());
        } catch (IOException e) {
            timber.log.Timber.e(e);
        }
        return loadCachedVerse();
    }

    protected void saveDevotion(FeedSettings devotion) {
        GsonBuilder builder = new GsonBuilder();
        // With escaping off, markup inside the settings is written literally rather than as Gson's
        // unicode escapes.
        builder.disableHtmlEscaping();
        String jobject = builder.create().toJson(devotion);
        final File dir = BookPaths.getFeedsDir();
        final File infoFile = new File(dir, devotionCacheName());
        FileUtils.writeText(infoFile, jobject);
    }

    protected abstract void saveFeed(final T feed);

    /**
     * Same JSON form as saveDevotion, written to the verse cache file that loadCachedVerse reads.
     */
    protected void saveVerse(final Feed config) {
        GsonBuilder builder = new GsonBuilder();
        builder.disableHtmlEscaping();
        String jobject = builder.create().toJson(config);
        final File dir = BookPaths.getFeedsDir();
        final File infoFile = new File(dir, verseCacheName());
        FileUtils.writeText(infoFile, jobject);
    }
}
