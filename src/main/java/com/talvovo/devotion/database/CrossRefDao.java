/*
 * Reads a book database's refs table, where each row links a source verse id s to a range rs..re
 * with a v value. loadCrossRefs gathers the rows for one source, and countVersesInRange counts
 * rows per source verse across a chapter. loadVerses then fills each gathered reference with the
 * text of its range from every given book.
 */
package com.talvovo.devotion.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.talvovo.devotion.App;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.data.reader.CrossRef;
import com.talvovo.devotion.data.reader.CrossRefVerseRange;
import com.talvovo.devotion.data.reader.CrossRefs;
import com.talvovo.devotion.data.reader.Verse;
import com.talvovo.devotion.data.reader.VerseMeta;

import java.util.List;
import java.util.Locale;
import timber.log.Timber;

public class CrossRefDao extends BaseDao {

    CrossRefDao(SQLiteDatabase database) {
        super(database, "refs");
    }

    /**
     * Appends to the CrossRefs passed in and returns that same object; a read error stops the
     * loop, but rows already added are kept.
     */
    private static CrossRefs readCrossRefs(Cursor cursor, CrossRefs crossRefs) {
        CrossRef ref;
        try {
            while (cursor.moveToNext()) {
                ref = new CrossRef(
                        cursor.getInt(cursor.getColumnIndex("rs")),
                        cursor.getInt(cursor.getColumnIndex("re")),
                        cursor.getInt(cursor.getColumnIndex("v")));

                crossRefs.add(ref);
            }
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
        } finally {
            cursor.close();
        }

        return crossRefs;
    }

    /**
     * Maps each source id s to its _count; ids with no rows are absent, and SparseIntArray.get
     * returns 0 for them by default.
     */
    private static SparseIntArray readVerseCounts(Cursor cursor) {
        SparseIntArray verseCounts = new SparseIntArray();
        try {
            while (cursor.moveToNext()) {
                verseCounts.put(
                        cursor.getInt(cursor.getColumnIndex("s")),
                        cursor.getInt(cursor.getColumnIndex("_count"))
                );
            }
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
        } finally {
            cursor.close();
        }
        return verseCounts;
    }

    public CrossRefs loadVerses(List<BookMeta> bookSchemas, CrossRefs crossRefs) {
        VerseDao verseDao;
        SparseArray<Verse> verses;

        // bookId is the position in bookSchemas, not a stored id, so reordering the list changes
        // which book each added range is filed under.
        for (int bookId = 0; bookId < bookSchemas.size(); bookId++) {
            BookMeta schema = bookSchemas.get(bookId);
            verseDao = App.getAnalytics().verseTextDao(schema);

            verses = verseDao.getVersesByRefs(crossRefs);
            Timber.d("refs:%d", verses.size());
            int i = 0;
            for (int crossRefId = 0; crossRefId < crossRefs.size(); crossRefId++) {
                CrossRef ref = crossRefs.get(crossRefId);
                CrossRefVerseRange range = new CrossRefVerseRange();
                // Example: refStart 100 and refEnd 102, with verses 100 and 101 present; the range
                // gets 100 and 101 and stops at the missing 102. The do-while reads refStart even
                // when refEnd is below it.
                int refId = ref.refStart;
                // Collect consecutive verses until one is missing or the end of the reference is reached
                do {
                    Verse refVerse = verses.get(refId);
                    if (refVerse == null) break;
                    range.add(refVerse);
                    refId++;
                } while (refId <= ref.refEnd);

                // A reference with no verse found in this book, such as a missing refStart, gets
                // nothing for this book; i counts the references that did get a range.
                if (range.size() > 0) {
                    ref.addVerse(crossRefId, bookId, range);
                    i++;
                }
            }
            Timber.d("added:%d", i);
        }

        return crossRefs;
    }

    public SparseIntArray countVersesInRange(String bookCode, int chapter, int verseCount) {
        // Covers verses 1 through verseCount of the one chapter.
        int id1 = VerseMeta.globalId(bookCode, chapter, 1);
        int id2 = VerseMeta.globalId(bookCode, chapter, verseCount);
        // GROUP BY s is appended after the built query, giving one count row per source verse.
        String groupByStatement = " GROUP BY s";

        String query = h.c.c.a.e
                .c("s", BaseDao.countColumn("s", "_count"))
                .b("refs")
                .c(BaseDao.rangeCondition("s", id1, id2))
                .a() + groupByStatement;

        return readVerseCounts(rawQuery(query));
    }

    public CrossRefs loadCrossRefs(List<BookMeta> bookSchemas, int sourceReferenceId, boolean votedFirst) {
        // Rows are sorted by rs; with votedFirst, v descending only orders rows that share the
        // same rs. Example: (rs 5, v 1) still comes before (rs 10, v 9).
        String orderBy = String.format(Locale.ENGLISH, " ORDER BY %s ASC", "rs");

        if (votedFirst) {
            orderBy += String.format(Locale.ENGLISH, ", %s DESC;", "v");
        }

        String query = h.c.c.a.e
                .c("rs", "re", "v")
                .b("refs")
                .c(BaseDao.equalsCondition("s", sourceReferenceId))
                .a() + orderBy;

        Cursor cursor = rawQuery(query);
        CrossRefs refs = new CrossRefs(sourceReferenceId);
        // readCrossRefs fills refs in place, so its return value isn't needed.
        readCrossRefs(cursor, refs);

        return refs;
    }
}
