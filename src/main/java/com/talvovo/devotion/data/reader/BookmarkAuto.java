/*
 * Bookmark kept at chapter level: each constructor that takes a position stores verse 0, and
 * update moves an existing one in place.
 */
package com.talvovo.devotion.data.reader;

import android.os.Parcel;

/**
 * Bookmark of type TYPE_AUTO; its verse is always 0.
 */
public class BookmarkAuto extends Bookmark {
    public BookmarkAuto() {
        super(TYPE_AUTO, "", 0, "", 0, 0, "");
    }

    BookmarkAuto(Parcel in) {
        super(in);
    }

    public BookmarkAuto(String bookCode, int bookId, String bookTitle, int chapter, String word) {
        super(TYPE_AUTO, bookCode, bookId, bookTitle, chapter, 0, word);
    }

    public BookmarkAuto(Book book, int chapter, String word) {
        super(TYPE_AUTO, book.code, book.bookId, book.getTitle(), chapter, 0, word);
    }

    /**
     * Changes the existing VerseMeta rather than replacing it; the verse and the date are left as
     * they are.
     */
    public void update(Book book, int chapter, String word) {
        getVerseMeta().setBook(book);
        getVerseMeta().setChapter(chapter);
        getVerseMeta().setBookTitle(book.getTitle());
        getVerseMeta().setWord(word);
    }
}
