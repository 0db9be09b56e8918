/*
 * Sets up a small second Bible for search tests. It writes a SQLite file at the path BookPaths
 * gives for a German meta with code TST, holding one book row and one verse row. It then saves
 * that meta in the book table and returns it, so a search by its code can reach the file.
 */
package com.talvovo.devotion.storage.providers;

import android.database.sqlite.SQLiteDatabase;

import com.talvovo.devotion.App;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.util.BookPaths;

import java.io.File;

/**
 * Puts the bundled KJV where the app reads it, and a one-verse second Bible next to it.
 */
public final class SearchTestBibles {
    public static BookMeta installSecondBible() {
        BookMeta meta = new BookMeta(2, 1, "BIB-DEU-TST", "TST", "Test Bibel", "", "", "",
                "latin", "de", "de_tst");
        // The book type is copied from the KJV meta so both Bibles are the same kind of book.
        meta.bookType = BookMeta.getKJV().bookType;
        meta.enabled = true;
        File file = BookPaths.getBookFile(meta);
        // openOrCreateDatabase needs the parent folder to exist, so it is made first.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE books (_id INTEGER PRIMARY KEY, n TEXT, a TEXT, b INTEGER, c INTEGER, t TEXT)");
        db.execSQL("CREATE TABLE verses (_id INTEGER PRIMARY KEY, b INTEGER, c INTEGER, v INTEGER, w TEXT, k INTEGER)");
        db.execSQL("INSERT INTO books VALUES (43, 'JHN', 'Joh', 43, 21, 'Johannes')");
        // The one verse is John 3:16 in book 43; its k value 43003016 packs book, chapter and
        // verse as 43, 003 and 016.
        db.execSQL("INSERT INTO verses VALUES (1, 43, 3, 16, 'Also hat Gott die Welt geliebt', 43003016)");
        db.close();
        // The meta is saved only after the file is written and closed.
        App.getAnalytics().bookMetaTable().saveBook(meta);
        return meta;
    }
}
