/*
 * Holds a bookmarked verse position plus local and remote sync metadata, and is the base for the
 * user and automatic bookmark kinds. Verse details live in one VerseMeta that the getters read
 * through. The fields id, remoteId and remoteStatus are kept out of the Firebase mapping by
 * @Exclude. The Parcel layout is fixed, so writeToParcel, the Parcel constructor and the CREATOR's
 * peek at the type must change together.
 */
package com.talvovo.devotion.data.reader;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import java.util.Locale;

public class Bookmark implements Parcelable {

    public static final int TYPE_AUTO = 0;
    public static final int TYPE_USER = 5;
    @interface BookmarkType {
    }

    /**
     * Sync states for remoteStatus; a bookmark starts at STATUS_NEW and BookmarkUser moves it
     * between the others.
     */
    public static final int STATUS_NEW = 0;
    public static final int STATUS_SYNCED = 1;
    public static final int STATUS_UPDATE_DIRTY = 2;
    public static final int STATUS_DELETE_DIRTY = 3;

    @Exclude
    public long id;
    @Exclude
    public String remoteId = "";
    @Exclude
    public int remoteStatus = STATUS_NEW;
    @BookmarkType
    public int type;
    public long date;

    public String versionKey;
    public String versionCode;

    private VerseMeta verseMeta;
    public int color = -1;

    public String notes = "";

    public Bookmark(int type, String bookCode, int bookId, String bookTitle, int chapter, int verse, String word) {
        this.type = type;

        verseMeta = new VerseMeta(bookCode, bookId, bookTitle, chapter, verse, word);
    }

    /**
     * The fourth argument is the verse text, not the book title; the book title is left empty.
     */
    public Bookmark(int type, String bookCode, int bookId, String word, int chapter, int verse) {
        this(type, bookCode, bookId, "", chapter, verse, word);
    }

    /**
     * Any type other than TYPE_USER yields a BookmarkAuto, which drops the verse argument and
     * stores verse 0.
     */
    public static Bookmark instance(int type, String bookCode, int bookId, String bookTitle, int chapter, int verse, String word) {
        if (type == TYPE_USER) {
            return new BookmarkUser(bookCode, bookId, bookTitle, chapter, verse, word);
        }

        return new BookmarkAuto(bookCode, bookId, bookTitle, chapter, word);
    }

    /**
     * Reads in exactly the order writeToParcel writes; BookmarkUser reads its extra fields after
     * this returns.
     */
    protected Bookmark(Parcel in) {
        id = in.readLong();
        remoteId = in.readString();
        remoteStatus = in.readInt();
        type = bookmarkType(in.readInt());
        date = in.readLong();
        versionKey = in.readString();
        versionCode = in.readString();
        verseMeta = in.readParcelable(Verse.class.getClassLoader());
        color = in.readInt();
        notes = in.readString();
    }

    public void updateTime() {
        date = System.currentTimeMillis();
    }

    @Exclude
    public String getData() {
        return String.format("%s %s", getWord(), getTitle());
    }

    /**
     * Base bookmarks have no range: the getter returns an empty string and the setter ignores its
     * input; BookmarkUser overrides both.
     */
    @Exclude
    public String getRange() { return "";}

    @Exclude
    public void setRange(String range) { }

    @Exclude
    public String getTitle() {
        // For book title "Book" and chapter 3 this gives "Book 3"; the verse is left out here.
        return String.format(Locale.getDefault(), "%s %d", getBookTitle(), getChapter());
    }

    @Exclude
    public String getBookTitle() { return verseMeta.getBookTitle(); }

    @Exclude
    public String getBookCode() { return verseMeta.getBookCode(); }

    @Exclude
    public int getBookId() {
        return verseMeta.getBookId();
    }

    @Exclude
    public int getChapter() { return verseMeta.getChapter(); }

    @Exclude
    public int getVerse() {
        return verseMeta.getVerse();
    }

    @Exclude
    public String getWord() { return verseMeta.getWord(); }

    @Exclude
    public int globalId() { return verseMeta.globalId(); }

    @PropertyName("verseMeta")
    public VerseMeta getVerseMeta() {
        return verseMeta;
    }
    @PropertyName("verseMeta") public void setVerseMeta(VerseMeta verseMeta) {
        this.verseMeta = verseMeta;
    }

    /**
     * Equality looks only at the exact class and the local id, so two bookmarks whose id is still
     * 0 count as equal whatever verse they hold.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Bookmark bookmark = (Bookmark) o;

        return id == bookmark.id;
    }

    @Override public int describeContents() { return 0; }

    /**
     * The first four values must stay long, string, int, int, because CREATOR reads exactly that
     * many to find the type.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(remoteId);
        dest.writeInt(remoteStatus);
        dest.writeInt(type);
        dest.writeLong(date);
        dest.writeString(versionKey);
        dest.writeString(versionCode);
        dest.writeParcelable(verseMeta, flags);
        dest.writeInt(color);
        dest.writeString(notes);
    }

    @BookmarkType
    private static int bookmarkType(int id) {
        switch (id) {
            default: return TYPE_AUTO;
            case TYPE_USER: return TYPE_USER;
        }
    }

    public static final Creator<Bookmark> CREATOR = new Creator<Bookmark>() {
        @Override public Bookmark createFromParcel(Parcel in) {
            // The type is the fourth value written; it picks the subclass that reads the rest.
            int start = in.dataPosition();
            in.readLong();
            in.readString();
            in.readInt();
            int type = bookmarkType(in.readInt());
            // Rewinding lets the chosen subclass constructor read the Parcel from the start, base
            // fields included.
            in.setDataPosition(start);
            return type == TYPE_USER ? new BookmarkUser(in) : new BookmarkAuto(in);
        }

        @Override public Bookmark[] newArray(int size) {
            return new Bookmark[size];
        }
    };
}
