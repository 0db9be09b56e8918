/*
 * Holds one verse position: book code, id and title, two chapter and verse pairs, and an optional
 * word. It converts three ways: to and from an Android Parcel, a compact JSON object with one- and
 * two-letter keys, and a packed int equal to book × 1,000,000 + chapter × 1000 + verse. from()
 * unpacks such an int and looks up the book, and globalId() and iGlobalId() pack the first or the
 * second pair. Equality and hashing use the code, id and both pairs, but not the title or word.
 */
package com.talvovo.devotion.data.reader;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.talvovo.devotion.App;
import com.talvovo.devotion.util.JsonSerializable;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Objects;

public class VerseMeta implements Parcelable, JsonSerializable {
    /**
     * These keys are written by writeToJson and read back by the JSON constructor; renaming one
     * stops older JSON from being read into that field.
     */
    private static final String BOOK_CODE = "n";
    private static final String BOOK_ID = "b";
    private static final String CHAPTER = "c";
    private static final String VERSE = "v";
    private static final String ICHAPTER = "ic";
    private static final String IVERSE = "iv";
    private static final String BOOK_TITLE = "t";
    private static final String WORD = "w";

    public static final Creator<VerseMeta> CREATOR = new Creator<VerseMeta>() {
        public VerseMeta createFromParcel(Parcel in) {
            return new VerseMeta(in);
        }

        public VerseMeta[] newArray(int size) {
            return new VerseMeta[size];
        }
    };

    /**
     * Package-private JSON counterpart to CREATOR.
     */
    static final JsonSerializable.JsonCreator<VerseMeta> CREATOR_JSON = new JsonSerializable.JsonCreator<VerseMeta>() {
        public VerseMeta createFromJson(JsonReader r) throws IOException {
            return new VerseMeta(r);
        }
    };

    private String bookCode;
    private int bookId;
    private int chapter;
    private int verse;
    private int iChapter;
    private int iVerse;
    private String bookTitle;
    private String word;

    VerseMeta() {
    }

    public static VerseMeta from(int globalId) {
        // Example: 43003016 gives verse 16, chapter 3 and book position 43. Chapter and verse must
        // stay below 1000 for packing and unpacking to agree.
        int verse = globalId % 1000;
        globalId /= 1000;
        int chapter = globalId % 1000;
        globalId /= 1000;
        int biblePos = globalId;

        // The remaining quotient is used as the index into the list of all codes and is also
        // stored as the book id.
        String bookCode = (String) App.getBookCodes().getAllCodes().get(biblePos);
        Book book = App.getBookByCode(bookCode);
        // A code with no book gives an empty title instead of null.
        String bookTitle = (book != null) ? book.title : "";
        return new VerseMeta(bookCode, biblePos, bookTitle, chapter, verse, "");
    }

    public static int globalId(String bookCode, int chapter, int verse) {
        // The result is an int, so it fits only while the sum stays under 2,147,483,647, which
        // fails for any book id from 2148 on.
        return App.getBookCodes().getBookId(bookCode) * 1000 * 1000 + chapter * 1000 + verse;
    }

    private VerseMeta(Parcel in) {
        // Reads in exactly the order writeToParcel writes, so any change must be made on both
        // sides.
        this.bookCode = in.readString();
        this.bookId = in.readInt();
        this.chapter = in.readInt();
        this.verse = in.readInt();
        this.iChapter = in.readInt();
        this.iVerse = in.readInt();
        this.bookTitle = in.readString();
        this.word = in.readString();
    }

    private VerseMeta(JsonReader jsonReader) throws IOException {
        // "c" and "v" also set iChapter and iVerse
        while (jsonReader.hasNext()) {
            // The constructor neither opens nor closes the object: it reads pairs until END_OBJECT
            // is next and leaves that token for the caller.
            JsonToken token = jsonReader.peek();
            if (JsonToken.END_OBJECT.equals(token)) {
                break;
            } else {
                String name = jsonReader.nextName();
                switch (name) {
                    case BOOK_CODE:
                        this.bookCode = jsonReader.nextString();
                        break;
                    case BOOK_ID:
                        this.bookId = jsonReader.nextInt();
                        break;
                    case CHAPTER:
                        this.chapter = jsonReader.nextInt();
                        // A later "ic" overrides this copy. writeToJson writes "c" before "ic", so
                        // a written iChapter, and likewise iVerse, survives a round trip.
                        this.iChapter = this.chapter;
                        break;
                    case ICHAPTER:
                        this.iChapter = jsonReader.nextInt();
                        break;
                    case VERSE:
                        this.verse = jsonReader.nextInt();
                        this.iVerse = this.verse;
                        break;
                    case IVERSE:
                        this.iVerse = jsonReader.nextInt();
                        break;
                    case BOOK_TITLE:
                        this.bookTitle = jsonReader.nextString();
                        break;
                    case WORD:
                        this.word = jsonReader.nextString();
                        break;
                    default:
                        // Unknown keys are skipped, so extra fields do not stop reading.
                        jsonReader.skipValue();
                        break;
                }
            }
        }
    }

    VerseMeta(String bookCode, int bookId, String bookTitle, int chapter, int verse, String word) {
        // Both pairs start equal here; only the eight-argument form can set them apart.
        this(bookCode, bookId, bookTitle, chapter, verse, chapter, verse, word);
    }

    VerseMeta(String bookCode, int bookId, String bookTitle, int chapter, int verse, int iChapter, int iVerse, String word) {
        this.bookCode = bookCode;
        this.bookId = bookId;
        this.bookTitle = bookTitle;

        this.chapter = chapter;
        this.verse = verse;

        this.iChapter = iChapter;
        this.iVerse = iVerse;

        this.word = word;
    }

    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        // The classes must match exactly, so a subclass instance is never equal to a VerseMeta.
        if (VerseMeta.class.equals(o.getClass())) {
            VerseMeta verseMeta = (VerseMeta) o;
            // If either bookCode is null the result is false, even when every field is identical,
            // unless both references point to the same object.
            if (this.bookCode != null && verseMeta.bookCode != null) {
                return this.bookCode.equals(verseMeta.bookCode)
                        && this.bookId == verseMeta.bookId
                        && this.chapter == verseMeta.chapter
                        && this.verse == verseMeta.verse
                        && this.iChapter == verseMeta.iChapter
                        && this.iVerse == verseMeta.iVerse;
            }
        }
        return false;
    }

    public int hashCode() {
        // Hashes the six fields that equals compares, so equal objects share a hash.
        return Objects.hash(bookCode, bookId, chapter, verse, iChapter, iVerse);
    }

    public String getBookCode() {
        return this.bookCode;
    }

    public int getBookId() {
        return this.bookId;
    }

    public String getBookTitle() {
        return this.bookTitle;
    }

    public int getChapter() {
        return this.chapter;
    }

    public int getIChapter() {
        return this.iChapter;
    }

    public int getIVerse() {
        return this.iVerse;
    }

    public int getVerse() {
        return this.verse;
    }

    public String getWord() {
        return this.word;
    }

    @Exclude
    public int globalId() {
        // Packs using the id that the app's code list gives for bookCode, not the stored bookId
        // field.
        return globalId(this.bookCode, this.chapter, this.verse);
    }

    @Exclude
    public int iGlobalId() {
        return globalId(this.bookCode, this.iChapter, this.iVerse);
    }

    @Exclude
    public void setBook(Book book) {
        // Copies the code and the id only; the title is left unchanged.
        this.bookCode = book.code;
        this.bookId = book.bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public void setIChapter(int iChapter) {
        this.iChapter = iChapter;
    }

    public void setIVerse(int iVerse) {
        this.iVerse = iVerse;
    }

    public void setVerse(int verse) {
        this.verse = verse;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public void writeToJson(JsonWriter jsonWriter) throws IOException {
        // Writes only name and value pairs, so the caller must open and close the enclosing JSON
        // object.
        jsonWriter.name(BOOK_CODE).value(this.bookCode);
        jsonWriter.name(BOOK_ID).value(this.bookId);
        jsonWriter.name(CHAPTER).value(this.chapter);
        jsonWriter.name(VERSE).value(this.verse);
        jsonWriter.name(ICHAPTER).value(this.iChapter);
        jsonWriter.name(IVERSE).value(this.iVerse);
        jsonWriter.name(BOOK_TITLE).value(this.bookTitle);
        jsonWriter.name(WORD).value(this.word);
    }

    public void writeToParcel(Parcel dest, int arg1) {
        // The order must match the Parcel constructor field by field.
        dest.writeString(this.bookCode);
        dest.writeInt(this.bookId);
        dest.writeInt(this.chapter);
        dest.writeInt(this.verse);
        dest.writeInt(this.iChapter);
        dest.writeInt(this.iVerse);
        dest.writeString(this.bookTitle);
        dest.writeString(this.word);
    }
}
