/*
 * Describes one cross reference by its start and end values and a vote count, and collects the
 * verse ranges it points to. The verses field maps a global verse id to a VerseRangeList, which
 * holds CrossRefVerseRange entries under int keys. addVerse fills this two-level table, and
 * getVerseRefs and getTitle read it, returning null where the id has no list.
 */
package com.talvovo.devotion.data.reader;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvovo.devotion.adapters.VerseRangeAdapter.VerseRangeList;
import com.talvovo.devotion.data.ParcelableSparseArray;

public class CrossRef implements Parcelable {

    public final int refStart;
    public final int refEnd;
    public final int votes;

    public Verses verses = new Verses();

    public CrossRef(int refStart, int refEnd, int votes) {
        this.refStart = refStart;
        this.refEnd = refEnd;
        this.votes = votes;
    }

    /**
     * Reads votes first, matching writeToParcel rather than the constructor's argument order; the
     * two methods must keep the same order.
     */
    private CrossRef(Parcel in) {
        votes = in.readInt();
        refStart = in.readInt();
        refEnd = in.readInt();
        verses = in.readParcelable(Verses.class.getClassLoader());
    }

    /**
     * Creates the list for a global id on first use, so callers need not prepare it.
     */
    public void addVerse(int globalId, int chapter, CrossRefVerseRange verseRange) {
        VerseRangeList crossRefs = verses.get(globalId);
        if (crossRefs == null) {
            crossRefs = new VerseRangeList();
            verses.put(globalId, crossRefs);
        }

        crossRefs.put(chapter, verseRange);
    }

    /**
     * index is the version key used by addVerse, not a list position. Returns null when the global
     * id or that version has no entries.
     */
    public CrossRefVerseRange getVerseRefs(int globalId, int index) {
        VerseRangeList verseRangeList = verses.get(globalId);
        if (verseRangeList != null) {
            return verseRangeList.get(index);
        }

        return null;
    }

    /**
     * Null when no range is stored there; otherwise the range's own title, such as "Book 3:16-18".
     */
    public String getTitle(int globalId, int pos) {
        CrossRefVerseRange verseRanges = getVerseRefs(globalId, pos);
        if (verseRanges != null) {
            return verseRanges.getTitle();
        }

        return null;
    }

    @Override public int describeContents() {return 0;}

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(votes);
        dest.writeInt(refStart);
        dest.writeInt(refEnd);
        dest.writeParcelable(verses, flags);
    }

    /**
     * Gives the sparse array a CREATOR so readParcelable in the Parcel constructor can rebuild it.
     */
    public static class Verses extends ParcelableSparseArray<VerseRangeList> implements Parcelable {
        Verses() {}

        Verses(Parcel in) {
            super(in);
        }

        public static final Creator<Verses> CREATOR = new Creator<Verses>() {
            @Override
            public Verses createFromParcel(Parcel in) {
                return new Verses(in);
            }

            @Override
            public Verses[] newArray(int size) {
                return new Verses[size];
            }
        };
    }

    public static final Creator<CrossRef> CREATOR = new Creator<CrossRef>() {
        @Override
        public CrossRef createFromParcel(Parcel in) {
            return new CrossRef(in);
        }

        @Override
        public CrossRef[] newArray(int size) {
            return new CrossRef[size];
        }
    };
}
