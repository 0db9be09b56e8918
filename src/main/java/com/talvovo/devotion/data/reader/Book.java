/*
 * Immutable, Parcelable record of one book of a Bible version: codes, a title, a chapter count and
 * the BookMeta it belongs to. It is mapped to Firebase database records, where id and bookMeta are
 * excluded and unknown stored properties are ignored. Version code and key are read through the
 * held BookMeta.
 */
package com.talvovo.devotion.data.reader;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties public final class Book implements Parcelable {
    public final String code, abbr;
    @Exclude public final long id;
    public final int bookId, chapters;
    @Exclude public final BookMeta bookMeta;
    public final String title;

    public Book(long id, BookMeta bookMeta, String code, String abbr, int bookId, int chapters, String title) {
        this.id = id;
        this.bookMeta = bookMeta;
        this.code = code;
        this.abbr = abbr;
        this.bookId = bookId;
        this.chapters = chapters;
        this.title = title;
    }

    /**
     * Reads fields in the order writeToParcel writes them, with bookMeta last.
     */
    public Book(Parcel in) {
        id = in.readLong();
        code = in.readString();
        abbr = in.readString();
        bookId = in.readInt();
        chapters = in.readInt();
        title = in.readString();
        bookMeta = in.readParcelable(BookMeta.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(code);
        dest.writeString(abbr);
        dest.writeInt(bookId);
        dest.writeInt(chapters);
        dest.writeString(title);
        dest.writeParcelable(bookMeta, flags);
    }

    /**
     * Two books match when code and chapter count are equal; id, bookId, title and version are not
     * compared, so books from two versions sharing a code and chapter count match.
     */
    public boolean equals(Book book) {
        if (this == book) {
            return true;
        }
        if (book == null) {
            return false;
        }
        return code.equals(book.code) && chapters == book.chapters;
    }

    @Exclude
    public String getTitle() {
        return title;
    }

    @Exclude
    public String getVersionCode() {
        // Needs a non-null bookMeta, as does getVersionKey.
        return bookMeta.code;
    }

    @Exclude
    public String getVersionKey() {
        return bookMeta.key;
    }

    public static final Creator<Book> CREATOR = new Creator<Book>() {
        @Override
        public Book createFromParcel(Parcel source) {
            return new Book(source);
        }

        @Override
        public Book[] newArray(int size) {
            return new Book[size];
        }
    };
}
