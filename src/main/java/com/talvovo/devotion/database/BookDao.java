/*
 * Loads every row of a book database's books table as Book objects that all share the BookMeta the
 * caller passes in. Each call runs a new query, and nothing is cached.
 */
package com.talvovo.devotion.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvovo.devotion.data.reader.Book;
import com.talvovo.devotion.data.reader.BookMeta;

import java.util.ArrayList;
import java.util.List;
import timber.log.Timber;

public class BookDao extends BaseDao {

    public BookDao(SQLiteDatabase database) {
        super(database, "books");
    }

    private static List<Book> readBooks(Cursor cursor, BookMeta bookMeta) {
        List<Book> books = new ArrayList<>();

        // A failing row ends the loop, but rows read before it are still returned; the error is
        // logged and the cursor is closed in every case.
        try {
            while (cursor.moveToNext()) {
                books.add(readBook(cursor, bookMeta));
            }
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
        } finally {
            cursor.close();
        }

        return books;
    }

    /**
     * Columns are found by name, so a missing one makes getColumnIndex return -1 and the read
     * fail, which readBooks catches.
     */
    private static Book readBook(Cursor cursor, BookMeta bookMeta) {
        return new Book(
                cursor.getLong(cursor.getColumnIndex("_id")),
                bookMeta,
                cursor.getString(cursor.getColumnIndex("n")),
                cursor.getString(cursor.getColumnIndex("a")),
                cursor.getInt(cursor.getColumnIndex("b")),
                cursor.getInt(cursor.getColumnIndex("c")),
                cursor.getString(cursor.getColumnIndex("t"))
        );
    }

    public List<Book> loadBooks(BookMeta bookMeta) {
        String query = h.c.c.a.e.c("*").b("books").a();
        return readBooks(rawQuery(query), bookMeta);
    }
}
