/*
 * Holds app-wide state in statics that any class can reach: the loaded book list, a lazily built
 * BookCodes, the current Rating selection, the database manager and a shared HTTP client. onCreate
 * stores the instance first, so every accessor that reads instance needs onCreate to have run.
 * Book lookups go through indexOfBook, which asks BookCodes whether the code is a book before it
 * scans the list. getBookAt and indexOfBook therefore share one index space, and BookAdapter
 * relies on it.
 */
package com.talvovo.devotion;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Logger;
import com.talvovo.devotion.data.reader.Book;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.data.Rating;
import com.talvovo.devotion.net.CacheInterceptor;
import com.talvovo.devotion.notification.AlarmReceiver;
import com.talvovo.devotion.database.DatabaseManager;
import com.talvovo.devotion.util.BookCodes;
import com.talvovo.devotion.util.NotificationHelper;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import java.util.ArrayList;
import java.util.List;

public class App extends Application {
    private static App instance;
    private static BookCodes bookCodes;
    private static Rating selection;
    /**
     * The list object is never replaced, only refilled by setBooks, so a caller holding the result
     * of getBooks() sees later updates.
     */
    private List<Book> books = new ArrayList();
    private CacheInterceptor cacheInterceptor;
    private DatabaseManager analytics;
    private OkHttpClient httpClient;

    public static Book getBookByCode(String book) {
        return BookMeta.getBookByCode(instance.books, book);
    }

    public static Book getBookAt(int index) {
        List<Book> books = instance.books;
        // Out-of-range indexes give null rather than throwing; with 3 books, index 3 or -1 returns
        // null.
        if (index < 0 || books.size() <= index) {
            return null;
        }
        return books.get(index);
    }

    /**
     * Codes BookCodes rejects return -1 without scanning the list.
     */
    public static int indexOfBook(String book) {
        if (!getBookCodes().isBook(book)) {
            return -1;
        }
        List<Book> books = instance.books;
        // The first match wins, so with duplicate codes the lower index is returned.
        for (int i = 0; i < books.size(); i++) {
            if (book.equals(books.get(i).code)) {
                return i;
            }
        }
        return -1;
    }

    public static List<Book> getBooks() {
        return instance.books;
    }

    public static BookCodes getBookCodes() {
        // Built on first use and then reused for every later call.
        if (bookCodes == null) {
            bookCodes = new BookCodes();
        }
        return bookCodes;
    }

    public static DatabaseManager getAnalytics() {
        return instance.analytics;
    }

    public static OkHttpClient createHttpClient(boolean refresh) {
        // The interceptor is created only with the first client; later calls build a fresh client
        // and cache but reuse this interceptor.
        if (instance.httpClient == null) {
            instance.cacheInterceptor = new CacheInterceptor();
        }
        // 10 MB disk cache
        instance.httpClient = new OkHttpClient.Builder().cache(new Cache(getInstance().getCacheDir(), 10485760L)).addInterceptor(instance.cacheInterceptor).build();
        // The refresh flag lives on the shared interceptor, so setting it here also changes
        // clients returned by earlier calls.
        instance.cacheInterceptor.setRefresh(refresh);
        return instance.httpClient;
    }

    public static String getSelectionCode() {
        return selection != null ? selection.label : "";
    }

    public static int getSelectionId() {
        return selection != null ? selection.getScore() : -1;
    }

    /**
     * True only for codes that BookCodes accepts and that are also present in the loaded list.
     */
    public static Boolean hasBook(String book) {
        return indexOfBook(book) >= 0;
    }

    public static App getInstance() {
        return instance;
    }

    public static boolean isDebugMode() {
        return false;
    }

    public static boolean isStagingMode() {
        return false;
    }

    public static boolean hasSelection() {
        return selection != null;
    }

    public static void setBooks(List<Book> books) {
        instance.books.clear();
        instance.books.addAll(books);
    }

    public static void setSelection(String code, int id) {
        // A null code clears the selection, after which getSelectionCode returns "" and
        // getSelectionId returns -1; the id is kept as the Rating's score.
        selection = code != null ? new Rating(code, id) : null;
    }

    @Override
    public void onCreate() {
        // Assigned before anything else so the static accessors work during the rest of startup.
        instance = this;
        super.onCreate();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        if (isStagingMode() || isDebugMode()) {
            timber.log.Timber.plant(new timber.log.Timber.DebugTree());
        }
        if (isDebugMode()) {
            FirebaseDatabase.getInstance().setLogLevel(Logger.Level.DEBUG);
        }
        NotificationHelper.createChannels(this);
        // getAnalytics returns null until this assignment runs.
        this.analytics = new DatabaseManager();
        AlarmReceiver.schedule(this);
    }
}
