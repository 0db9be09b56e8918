/*
 * Holds the app's database handles and the DAOs built on them, creating each on first request and
 * returning the same instance afterwards. The app's own app.db is reached through one
 * AppDatabaseHelper. Book files opened through openDatabase are opened read-only once, cached by
 * relative path, and shared by the book, suggestion, verse and cross-reference DAOs for that book.
 * No method here closes a handle.
 */
package com.talvovo.devotion.database;

import android.database.sqlite.SQLiteDatabase;

import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.util.BookPaths;

import java.io.File;
import java.util.HashMap;

public final class DatabaseManager {

    private AppDatabaseHelper helper;
    private SQLiteDatabase readableDatabase, writableDatabase;
    private PersonPlaceDao personPlaceDao;
    private BookmarkDao bookmarkDao;
    private FontDao fontDao;
    private BookMetaTable bookMetaTable;

    /**
     * Read-only handles keyed by BookPaths.getBookRelativePath, filled only by openDatabase.
     */
    private HashMap<String, SQLiteDatabase> databases = new HashMap<>();

    private HashMap<String, BookDao> bookDaos = new HashMap<>();
    private HashMap<String, VerseSuggestDao> verseSuggestDaos = new HashMap<>();
    private HashMap<String, VerseDao>   verseTextDaos = new HashMap<>();
    /**
     * Keyed by meta.key, unlike the other DAO maps, while the database underneath is still cached
     * by relative path.
     */
    private HashMap<String, CrossRefDao> refDaos = new HashMap<>();

    public SQLiteDatabase openDatabase(BookMeta meta) {
        String key = BookPaths.getBookRelativePath(meta);
        SQLiteDatabase sqLiteDatabase = databases.get(key);
        // A missing or unreadable file makes SQLiteDatabase.openDatabase throw, and nothing is
        // cached in that case.
        if (sqLiteDatabase == null) {
            sqLiteDatabase = SQLiteDatabase.openDatabase(
                    BookPaths.getBookFile(meta).getAbsolutePath(),
                    null,
                    SQLiteDatabase.OPEN_READONLY);

            databases.put(key, sqLiteDatabase);
        }
        return sqLiteDatabase;
    }

    private AppDatabaseHelper helper() {
        // Constructing the helper opens nothing; app.db is created or upgraded on the first
        // getReadableDatabase or getWritableDatabase call.
        if (helper == null) {
            helper = new AppDatabaseHelper();
        }
        return helper;
    }

    public BookMetaTable bookMetaTable() {
        if (bookMetaTable == null) {
            bookMetaTable = new BookMetaTable(this);
        }
        return bookMetaTable;
    }

    public BookmarkDao bookmarkDao() {
        // Gets this manager rather than a database handle, as do the font and book-meta DAOs.
        if (bookmarkDao == null) {
            bookmarkDao = new BookmarkDao(this);
        }
        return bookmarkDao;
    }

    public BookDao bookDao(BookMeta bookMeta) {
        String key = BookPaths.getBookRelativePath(bookMeta);

        BookDao bookDao = bookDaos.get(key);
        if (bookDao == null) {
            SQLiteDatabase database = openDatabase(bookMeta);
            bookDao = new BookDao(database);
            bookDaos.put(key, bookDao);
        }

        return bookDao;
    }

    public CrossRefDao refDao(BookMeta bookRepository) {
        String key = bookRepository.key;
        CrossRefDao crossRefDao = refDaos.get(key);
        if (crossRefDao == null) {
            SQLiteDatabase database = openDatabase(bookRepository);
            crossRefDao = new CrossRefDao(database);
            refDaos.put(key, crossRefDao);
        }

        return crossRefDao;
    }

    public FontDao fontDao() {
        if (fontDao == null) {
            fontDao = new FontDao(this);
        }
        return fontDao;
    }

    SQLiteDatabase readableDatabase() {
        // A handle that was closed elsewhere is replaced with a fresh one from the helper instead
        // of being returned closed.
        if (readableDatabase == null || !readableDatabase.isOpen()) {
            readableDatabase = helper().getReadableDatabase();
        }
        return readableDatabase;
    }

    SQLiteDatabase writableDatabase() {
        if (writableDatabase == null || !writableDatabase.isOpen()) {
            writableDatabase = helper().getWritableDatabase();
        }
        return writableDatabase;
    }

    public PersonPlaceDao personPlaceDao(BookMeta bookMeta) {
        // Only one instance is kept, for the book passed first, and later calls return it whatever
        // bookMeta they pass. If that file doesn't exist, null is returned and the next call tries
        // again.
        if (personPlaceDao == null) {
            File databaseFile = BookPaths.getBookFile(bookMeta);

            if (databaseFile.exists()) {
                // Opens its own read-only handle rather than going through openDatabase, so this
                // handle isn't shared with the book DAOs.
                SQLiteDatabase database = SQLiteDatabase.openDatabase(
                        databaseFile.getAbsolutePath(),
                        null,
                        SQLiteDatabase.OPEN_READONLY);

                personPlaceDao = new PersonPlaceDao(database);
            }
        }
        return personPlaceDao;
    }

    public VerseSuggestDao verseSuggestDao(BookMeta bookMeta) {
        String key = BookPaths.getBookRelativePath(bookMeta);

        VerseSuggestDao verseSuggestDao = verseSuggestDaos.get(key);
        if (verseSuggestDao == null) {
            SQLiteDatabase database = openDatabase(bookMeta);
            verseSuggestDao = new VerseSuggestDao(database);
            verseSuggestDaos.put(key, verseSuggestDao);
        }

        return verseSuggestDao;
    }

    public VerseDao verseTextDao(BookMeta bookMeta) {
        String key = BookPaths.getBookRelativePath(bookMeta);

        VerseDao verseDao = verseTextDaos.get(key);
        if (verseDao == null) {
            SQLiteDatabase database = openDatabase(bookMeta);
            // Books where isIVersed() is true get an ExtendedVerseDao; the choice is cached with
            // the DAO for that path.
            verseDao = bookMeta.isIVersed() ? new ExtendedVerseDao(database) : new VerseDao(database);
            verseTextDaos.put(key, verseDao);
        }

        return verseDao;
    }

}
