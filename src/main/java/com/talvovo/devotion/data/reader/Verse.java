/*
 * Pairs a database id with a VerseMeta and exposes the verse's position, text and global ids
 * through it. Both fields are final and marked @Exclude, so the Firebase mapper leaves them out;
 * the Parcel carries the id, then the verse meta.
 */
package com.talvovo.devotion.data.reader;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.Locale;

@IgnoreExtraProperties
public class Verse implements Parcelable {

    @Exclude
    public final VerseMeta verseMeta;
    @Exclude
    public final long id;

    public Verse(long id, String bookCode, int bookId, String bookTitle, int chapter, int verse, String word) {
        this.id = id;

        verseMeta = new VerseMeta(bookCode, bookId, bookTitle, chapter, verse, word);
    }

    /**
     * Also passes iChapter and iVerse, which getIChapter, getIVerse and iGlobalId later read back.
     */
    public Verse(long id, String bookCode, int bookId, String bookTitle, int chapter, int verse, int iChapter, int iVerse, String word) {
        this.id = id;

        verseMeta = new VerseMeta(bookCode, bookId, bookTitle, chapter, verse, iChapter, iVerse, word);
    }

    public Verse(Parcel in) {
        id = in.readLong();
        verseMeta = in.readParcelable(VerseMeta.class.getClassLoader());
    }

    @Override public int describeContents() {
        return 0;
    }

    public String getWord() { return verseMeta.getWord(); }

    public String getBookCode() { return verseMeta.getBookCode(); }

    private String getBookTitle() { return verseMeta.getBookTitle(); }

    public int getChapter() {
        return verseMeta.getChapter();
    }

    public int getVerse() {
        return verseMeta.getVerse();
    }

    public int getIChapter() { return verseMeta.getIChapter(); }

    public int getIVerse() {
        return verseMeta.getIVerse();
    }

    public int globalId() { return verseMeta.globalId(); }

    public int iGlobalId() { return verseMeta.iGlobalId(); }

    /**
     * For title "Book", chapter 3 and verse 16 this gives "Book 3:16".
     */
    public String getTitle() {
        return String.format(Locale.getDefault(), "%s %d:%d", getBookTitle(), getChapter(), getVerse());
    }

    /**
     * Returns only the verse text, so string conversion shows the words without the reference.
     */
    @Override
    public String toString() {
        return verseMeta.getWord();
    }

    /**
     * Order must match the Parcel constructor: the id first, then verseMeta.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeParcelable(verseMeta, flags);
    }

    public static final Creator<Verse> CREATOR = new Creator<Verse>() {
        @Override
        public Verse createFromParcel(Parcel in) {
            return new Verse(in);
        }

        @Override
        public Verse[] newArray(int size) {
            return new Verse[size];
        }
    };
}
