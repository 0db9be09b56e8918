/*
 * Robolectric tests of the application object. They check that it is the process's App instance
 * with its notification channel, and that its HTTP client uses the cache directory and marks
 * requests no-cache only while a refresh is asked for. They also check that the bundled KJV
 * becomes available once copied and reads as books, chapters and verses.
 */
package com.talvovo.devotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.talvovo.devotion.data.reader.Book;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.data.reader.Verse;
import com.talvovo.devotion.util.AssetUtils;
import com.talvovo.devotion.util.BookPaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The app's start as the manifest's Application, its HTTP client and the bundled Bible.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreAppTest {

    @Test
    public void appStartsAsTheManifestApplication() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertSame(app, App.getInstance());
        assertNotNull(App.getAnalytics());
        NotificationChannel channel = app.getSystemService(NotificationManager.class)
                .getNotificationChannel("notify_verse");
        assertEquals(app.getString(R.string.pref_notifications_header), channel.getName().toString());
    }

    @Test
    public void httpClientCachesAndRefreshGoesToTheNetwork() throws Exception {
        final List<Request> seen = new ArrayList<>();
        OkHttpClient client = App.createHttpClient(true);
        assertEquals(App.getInstance().getCacheDir(), client.cache().directory());
        // The added interceptor answers without calling proceed, so no request reaches the cache
        // or the network; it runs after the client's own application interceptors and records what
        // they pass on.
        client = client.newBuilder().addInterceptor(chain -> {
            seen.add(chain.request());
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                    .code(200).message("OK").body(ResponseBody.create(MediaType.parse("text/plain"), "v")).build();
        }).build();
        client.newCall(new Request.Builder().url("http://localhost/feed").build()).execute().close();
        // The second call still goes through the first client, so the test expects
        // createHttpClient(false) to change state that client reads.
        App.createHttpClient(false);
        client.newCall(new Request.Builder().url("http://localhost/feed").build()).execute().close();
        assertTrue(seen.get(0).cacheControl().noCache());
        assertFalse(seen.get(1).cacheControl().noCache());
    }

    @Test
    public void bundledBibleIsCopiedAndAChapterRead() throws Exception {
        BookMeta kjv = BookMeta.getKJV();
        // The test needs fresh app storage: the book must not count as available until the asset
        // is copied.
        assertFalse(kjv.available());
        // as SplashActivity copies it on first start
        String filename = BookPaths.getBookRelativePath(kjv);
        AssetUtils.copyAssetToFile("bibles/" + filename, BookPaths.getBookTypeDir(kjv).getAbsolutePath(), filename);
        assertTrue(kjv.available());

        List<Book> books = App.getAnalytics().bookDao(kjv).loadBooks(kjv);
        assertEquals(66, books.size());
        App.setBooks(books);
        Book john = App.getBookByCode("JHN");
        assertEquals(21, john.chapters);
        assertEquals(150, App.getBookAt(App.indexOfBook("PSA")).chapters);

        List<Verse> verses = App.getAnalytics().verseTextDao(kjv).getVersesInChapter(john, 3);
        assertEquals(36, verses.size());
        // The list is zero-based, so index 15 is verse 16.
        Verse verse = verses.get(15);
        assertEquals(16, verse.getVerse());
        assertTrue(verse.getWord().startsWith("For God so loved the world"));
        // Matches the packing book*1000000 + chapter*1000 + verse: 43*1000000 + 3*1000 + 16.
        assertEquals(43003016, verse.globalId());
    }
}
