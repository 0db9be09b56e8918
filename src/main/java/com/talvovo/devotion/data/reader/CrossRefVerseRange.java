/*
 * Ordered list of Verse objects that one cross reference points to. Helpers read the first verse
 * for the position and format the whole list as text.
 */
package com.talvovo.devotion.data.reader;

import android.os.Parcel;

import com.talvovo.devotion.data.ParcelableArrayList;

import java.util.Locale;

public class CrossRefVerseRange extends ParcelableArrayList<Verse> {
    public static final Creator<CrossRefVerseRange> CREATOR = new Creator<CrossRefVerseRange>() {
        @Override
        public CrossRefVerseRange createFromParcel(Parcel in) {
            return new CrossRefVerseRange(in);
        }

        @Override
        public CrossRefVerseRange[] newArray(int size) {
            return new CrossRefVerseRange[size];
        }
    };

    public CrossRefVerseRange() {}

    CrossRefVerseRange(Parcel in) {
        super(in);
    }

    /**
     * Needs at least one verse, since get(0) throws on an empty list. For verses 16 to 18 of
     * "Book" chapter 3 the title is "Book 3:16-18"; only the last verse number is added, not its
     * chapter.
     */
    public String getTitle() {
        Verse first = get(0);
        String title = first.getTitle();

        if (size() > 1) {
            return String.format(Locale.getDefault(), "%s-%d", title, get(size()-1).getVerse());
        }

        return title;
    }

    public String getBookCode() { return get(0).getBookCode(); }

    public int getChapter() {
        return get(0).getChapter();
    }

    public int getVerse() {
        return get(0).getVerse();
    }

    /**
     * Each verse becomes "number. text", with a blank line between entries; an empty list gives an
     * empty builder.
     */
    public StringBuilder getVerses() {
        String separator = "";

        StringBuilder verses = new StringBuilder();
        for (Verse verse: this) {
            verses.append(separator).append(verse.getVerse()).append(".").append(" ").append(verse.getWord());

            separator = "\n\n";
        }

        return verses;
    }
}
