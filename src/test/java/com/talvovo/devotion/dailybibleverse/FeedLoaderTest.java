package com.talvovo.devotion.dailybibleverse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.data.feeds.Feed;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.data.style.IntCursor;
import com.talvovo.devotion.repository.FeedRepository;
import com.talvovo.devotion.storage.providers.SearchTestBibles;
import com.talvovo.devotion.util.BookPaths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.FeedServer;

/**
 * The five verse-of-the-day loaders as the app starts them (FeedLoader.startLoad with the site's
 * IntCursor, cache first), served by the stand-in feed server from test-resources documents.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private FeedServer server;

    @After
    public void stopServer() {
        // server is null in tests that start none, such as the locale test.
        if (server != null) server.close();
    }

    /** Listens as a host that wants the devotion too. */
    static final class Result implements FeedLoader.LoadListener, FeedLoader.ResultCallback {
        /**
         * verse counts down on onLoaded or onError, devotion on onResult or onEmpty; the fields
         * are volatile because the callbacks may run on another thread than the waiting test.
         */
        final CountDownLatch verse = new CountDownLatch(1);
        final CountDownLatch devotion = new CountDownLatch(1);
        volatile DevotionItem item;
        volatile DevotionItem devotionItem;
        volatile boolean error;
        volatile IntCursor request;

        public void onLoaded(IntCursor request, DevotionItem item) {
            this.request = request;
            this.item = item;
            verse.countDown();
        }

        public void onError(IntCursor request) {
            this.request = request;
            error = true;
            verse.countDown();
        }

        public void onResult(DevotionItem devotionItem) {
            this.devotionItem = devotionItem;
            devotion.countDown();
        }

        public void onEmpty() {
            devotion.countDown();
        }
    }

    /**
     * Waits up to 30 seconds for the verse callback and checks that it names the same cursor it
     * was started with, so an answer can't belong to another request.
     */
    private static Result load(int site) throws InterruptedException {
        Result result = new Result();
        IntCursor cursor = new IntCursor(site, new int[0], true, true);
        FeedLoader.startLoad(cursor, result);
        assertTrue("no answer from site " + site, result.verse.await(30, TimeUnit.SECONDS));
        assertEquals(cursor, result.request);
        return result;
    }

    /**
     * Also checks that no error came and that the item's title equals its reference.
     */
    private Result loadVerse(int site, String text, String reference, String copyright) throws Exception {
        Result result = load(site);
        assertFalse("error from site " + site, result.error);
        assertEquals(text, result.item.source.text);
        assertEquals(reference, result.item.source.reference);
        assertEquals(reference, result.item.title);
        assertEquals(copyright, result.item.source.copyright);
        return result;
    }

    @Test
    public void eachSiteLoadsItsVerse() throws Exception {
        server = FeedStandIn.start("feeds-standin");
        Result bgw = loadVerse(0, "For God so loved the world, that he gave his only begotten Son.", "John 3:16,18",
                context.getString(R.string.site_bible_gateway_copyright));
        // The passage link searches the chapter only, although the reference names verses 16 and
        // 18.
        assertEquals(context.getString(R.string.site_bible_gateway), context.getString(bgw.item.titleRes));
        assertEquals("NIV", bgw.item.versionCode);
        assertEquals("https://www.biblegateway.com/usage/votd/", bgw.item.link.toString());
        assertEquals("https://www.biblegateway.com/passage/?search=John 3&version=NIV", bgw.item.referenceUri.toString());
        // Site 0 gives no devotion; this assertion does not wait on the devotion latch.
        assertNull(bgw.devotionItem);

        Result christianity = loadVerse(2, "The LORD is my shepherd; I shall not want.", "Psalms 23:1",
                context.getString(R.string.site_christianity_copyright));
        // no devotion from this site, and that is no error
        assertTrue(christianity.devotion.await(30, TimeUnit.SECONDS));
        assertNull(christianity.devotionItem);
        assertFalse(christianity.error);

        loadVerse(4, "Be strong and of a good courage.", "Joshua 1:9", context.getString(R.string.site_daily_verses_copyright));

        Result heartlight = loadVerse(1, "I can do all things through Christ.", "Philippians 4:13",
                "Copyright Stand-in Ministries, Inc.<br/>All rights reserved.");
        assertTrue(heartlight.devotion.await(30, TimeUnit.SECONDS));
        // The devotion text sits in the version field; the checks require the trailing share line
        // and img tags to be stripped.
        String devotion = heartlight.devotionItem.version;
        assertTrue(devotion, devotion.contains("Strength comes from him."));
        assertFalse(devotion, devotion.contains("Shared by Heartlight") || devotion.contains("<img"));

        Result dbv = loadVerse(3, "Trust in the LORD with all thine heart.", "Proverbs 3:5",
                context.getString(R.string.site_the_daily_bible_verse_copyright));
        assertTrue(dbv.devotion.await(30, TimeUnit.SECONDS));
        devotion = dbv.devotionItem.version;
        assertTrue(devotion, devotion.contains("Lean on him and not on yourself."));
        assertFalse(devotion, devotion.contains("Read more") || devotion.contains("<img"));
        assertEquals(context.getString(R.string.site_the_daily_bible_verse_devotion_link), dbv.devotionItem.referenceUri.toString());
        // the version the entry names, not the one asked for (NIV)
        assertEquals("KJV", dbv.item.versionCode);
    }

    @Test
    public void theVersionCodeIsLowerCasedInPlainLettersInATurkishLocale() {
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals("http://www.christianity.com/bible/syndicate.php?content=dbv&type=rss2.0&ver=niv",
                    ChristianityFeed.defaultUrl());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void secondLoadComesFromTheCache() throws Exception {
        server = FeedStandIn.start("feeds-standin");
        // The first load fills the cache; closing the server before the second load makes any
        // fetch fail, so a verse arriving must come from the cache.
        load(1);
        server.close();
        // delivered at once, without the server
        Result cached = new Result();
        FeedLoader.startLoad(new IntCursor(1, new int[0], true, true), cached);
        // A count of 0 right after startLoad returns shows the verse, and the devotion with it,
        // were delivered inside that call.
        assertEquals(0, cached.verse.getCount());
        assertEquals("I can do all things through Christ.", cached.item.source.text);
        assertTrue(cached.devotionItem.version.contains("Strength comes from him."));
        // the widgets read the same cache
        Feed feed = FeedRepository.getFeed(1);
        assertEquals("Philippians 4:13", feed.reference);
        // Site 0 was never loaded in this test, so it has no cached feed.
        assertNull(FeedRepository.getFeed(0));
    }

    @Test
    public void malformedMissingOrUnreachableFeedsReachTheErrorPath() throws Exception {
        // Sites 0, 1, 3 and 4 get malformed or missing documents from this folder; site 2 is
        // loaded after the server closes, so its request cannot connect.
        server = FeedStandIn.start("feeds-standin-bad");
        for (int site : new int[]{0, 1, 3, 4}) {
            Result result = load(site);
            assertTrue("site " + site, result.error);
            assertNull(result.item);
        }
        server.close();
        assertTrue(load(2).error);
    }

    @Test
    public void localBibleVersionTakesItsTextFromTheDatabase() throws Exception {
        // the one-verse test Bible (John 3:16), with verses 17 and 18 added
        BookMeta meta = SearchTestBibles.installSecondBible();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(BookPaths.getBookFile(meta).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // The last column is the global id, book * 1000000 + chapter * 1000 + verse: 43 * 1000000
        // + 3 * 1000 + 17 = 43003017.
        db.execSQL("INSERT INTO verses VALUES (2, 43, 3, 17, 'Siebzehn.', 43003017)");
        db.execSQL("INSERT INTO verses VALUES (3, 43, 3, 18, 'Achtzehn.', 43003018)");
        db.close();
        // the catalog holds the KJV too, as a synced one does
        App.getAnalytics().bookMetaTable().saveBook(BookMeta.getKJV());
        // With this preference set to TST, site 0 takes its text from the installed test Bible:
        // the database verses 16 and 18 are joined in place of the feed's text, and the reference
        // uses that Bible's book name.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("feed_bible_gateway_version", "TST").commit();

        server = FeedStandIn.start("feeds-standin");
        Result result = load(0);
        assertFalse(result.error);
        assertEquals("Also hat Gott die Welt geliebt Achtzehn.", result.item.source.text);
        assertEquals("Johannes 3:16,18", result.item.source.reference);
        assertEquals("TST", result.item.versionCode);
    }
}
