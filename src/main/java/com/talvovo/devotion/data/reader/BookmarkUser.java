/*
 * User-made bookmark that adds an ordered list of verses (range) and a uid to the base fields,
 * plus methods that set the sync state. A single verse is titled from its own VerseMeta. A range
 * of two or more entries is titled by getTitleRange, which joins consecutive verses with dashes
 * and marks chapter changes with semicolons. The range also travels as JSON through getRange and
 * setRange, and is appended to the Parcel after the base fields. isSameAs and areSame compare
 * content to tell whether two copies differ.
 */
package com.talvovo.devotion.data.reader;

import android.os.Parcel;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.talvovo.devotion.util.JsonLists;
import com.talvovo.devotion.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

@IgnoreExtraProperties
public class BookmarkUser extends Bookmark {

    /**
     * isRange counts only two or more entries as a range, so a single entry is titled like a plain
     * bookmark.
     */
    public List<VerseMeta> range = new ArrayList<>();

    public String uid;

    public BookmarkUser() {
        super(TYPE_USER, "", 0, "", 0, 0, "");
    }

    public BookmarkUser(String bookCode, int bookId, String bookTitle, int chapter, int verse, String word) {
        super(TYPE_USER, bookCode, bookId, bookTitle, chapter, verse, word);
    }

    /**
     * Reads the base fields, then range and uid in the order writeToParcel adds them.
     */
    BookmarkUser(Parcel in) {
        super(in);
        in.readTypedList(range, VerseMeta.CREATOR);
        uid = in.readString();
    }

    /**
     * Builds a fresh VerseMeta from the given one's fields, then takes the version key and code
     * from bookMeta.
     */
    public BookmarkUser(BookMeta bookMeta, VerseMeta verseMeta) {
        this(verseMeta.getBookCode(), verseMeta.getBookId(), verseMeta.getBookTitle(), verseMeta.getChapter(), verseMeta.getVerse(), verseMeta.getWord());

        versionKey = bookMeta.key;
        versionCode = bookMeta.code;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(range);
        dest.writeString(uid);
    }

    @Override
    @Exclude
    public String getTitle() {
        if (isRange()) {
            return getTitleRange();
        }

        // With title "Book", chapter 3, verse 16 and versionCode "X" this yields "Book 3:16 (X)";
        // without a version code the bracketed part is dropped.
        return !StringUtils.isEmpty(versionCode)
                ? String.format(Locale.getDefault(), "%s %d:%d (%s)", getVerseMeta().getBookTitle(), getVerseMeta().getChapter(), getVerseMeta().getVerse(), versionCode)
                : String.format(Locale.getDefault(), "%s %d:%d", getVerseMeta().getBookTitle(), getVerseMeta().getChapter(), getVerseMeta().getVerse());
    }

    @Exclude
    public String getVerses() {
        StringBuilder verses = new StringBuilder();

        if (range.size() > 1) {
            verses.append(getVerseMeta().getVerse()).append(".").append(" ");
        }

        verses.append(getVerseMeta().getWord());
        for (int i=1; i<range.size(); i++) {
            VerseMeta verseMeta = range.get(i);
            verses.append("\n").append(verseMeta.getVerse()).append(".").append(" ").append(verseMeta.getWord());
        }

        return verses.toString();
    }

    @Exclude
    public boolean isRange() {
        return range.size() > 1;
    }

    @Override
    @Exclude
    public String getRange() {
        try {
            // A serialization failure is logged and an empty string is returned, the same value a
            // base bookmark gives.
            return JsonLists.toJson(range);
        } catch (Exception e) {
            Timber.e(e);
        }

        return "";
    }

    @Override
    @Exclude
    public void setRange(String range) {
        // Cleared first, so an empty input or a JSON parse failure leaves the range empty instead
        // of keeping old entries.
        this.range.clear();
        if (StringUtils.isEmpty(range)) {
            return;
        }

        try {
            List<VerseMeta> result = JsonLists.fromJson(range, VerseMeta.CREATOR_JSON);
            this.range.addAll(result);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    public void updateDirty() {
        remoteStatus = STATUS_UPDATE_DIRTY;
    }

    public void deleteDirty() {
        this.remoteStatus = STATUS_DELETE_DIRTY;
    }

    public void synced() {
        remoteStatus = STATUS_SYNCED;
    }

    @Exclude
    public boolean localRemoved() {
        return remoteStatus == STATUS_DELETE_DIRTY;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    /**
     * Compares verse, range, color, notes and date only; id, the remote fields, uid and the
     * version fields do not affect the result.
     */
    public boolean isSameAs(BookmarkUser otherBookmark) {
        try {
            return  getVerseMeta().equals(otherBookmark.getVerseMeta())
                    && areSame(range, otherBookmark.range)
                    && color == otherBookmark.color
                    && notes.equals(otherBookmark.notes)
                    && date == otherBookmark.date;
        } catch (Exception e) {
            Timber.e(e);
        }
        return true;
    }

    /**
     * Order matters: lists match only with equal size and an equal VerseMeta at each position, so
     * two empty lists count as the same.
     */
    public static boolean areSame(List<VerseMeta> oldRange, List<VerseMeta> newRange) {
        if (oldRange.size() == newRange.size()) {
            for(int i = 0; i< newRange.size(); i++) {
                VerseMeta newVerseMeta = newRange.get(i);

                if (!oldRange.get(i).equals(newVerseMeta)) {
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    // Builds e.g. "Book 1:2-4,6; 2:1" from the verses in range
    private String getTitleRange() {
        StringBuilder title = new StringBuilder();

        String divider = "";
        int size = range.size();
        for (int i = 0; i< size; i++) {
            VerseMeta preVersemeta = i-1<0 ? null : range.get(i-1);
            VerseMeta curversemeta = range.get(i);
            VerseMeta nextVersemeta = i+1>=size ? null : range.get(i+1);
            int curVerse = curversemeta.getVerse();

            if (preVersemeta == null && nextVersemeta == null) {
                title.append(getBookSegment(curversemeta));
            } else if (preVersemeta == null) {
                boolean isVerseRange = nextVersemeta.getVerse() - curVerse == 1;
                divider = isVerseRange ? "-" : ",";

                title.append(getBookSegment(curversemeta));
            } else if (nextVersemeta == null) {
                if (preVersemeta.getChapter() == curversemeta.getChapter()) {
                    title.append(divider);
                    title.append(curVerse);
                } else {
                    title.append(getChapterSegment(curversemeta));
                }
            } else {
                int preChapter = preVersemeta.getChapter();
                int curChapter = curversemeta.getChapter();
                int nextChapter = nextVersemeta.getChapter();

                boolean isVerseRange = nextVersemeta.getVerse() - curVerse == 1;
                boolean nextPreVerseRange = curVerse - preVersemeta.getVerse() == 1;

                // A middle entry in a new chapter starts a chapter segment. In the same chapter,
                // it is printed only where a run of consecutive verses ends or breaks, so inner
                // verses of a run are skipped. Tracing 1:2, 1:3, 1:4, 1:6, 2:1: 1:3 is skipped,
                // 1:4 adds "-4" because 6 is not next, and 1:6 adds ",6" because the chapter
                // changes next.
                if (preChapter != curChapter) {
                    title.append(getChapterSegment(curversemeta));
                } else if (curChapter != nextChapter || !nextPreVerseRange || !isVerseRange) {
                    title.append(divider);
                    title.append(curVerse);
                }

                divider = isVerseRange ? "-" : ",";
            }
        }

        if (!StringUtils.isEmpty(versionCode)) {
            title.append(String.format(" (%s)", versionCode));
        }

        return title.toString();
    }

    private String getBookSegment(VerseMeta verseMeta) {
        return String.format(Locale.getDefault(), "%s %d:%d", verseMeta.getBookTitle(), verseMeta.getChapter(), verseMeta.getVerse());
    }

    private String getChapterSegment(VerseMeta verseMeta) {
        return String.format(Locale.getDefault(), "; %d:%d", verseMeta.getChapter(), verseMeta.getVerse());
    }
}
