/*
 * Loads Bible verses from the verses table together with book columns and turns each row into a
 * Verse built from seven named columns. Lookups cover a set of cross-references, a range of the k
 * column, one chapter of a book, and an explicit id set. Each passes its cursor to readVerses,
 * which closes it and pads gaps in verse numbering with nulls, so list positions follow verse
 * numbers. getVersesByRefs then drops those nulls and keys the remaining verses by globalId.
 */
package com.talvovo.devotion.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.SparseArray;

import com.talvovo.devotion.data.reader.Book;
import com.talvovo.devotion.data.reader.CrossRef;
import com.talvovo.devotion.data.reader.CrossRefs;
import com.talvovo.devotion.data.reader.Verse;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import timber.log.Timber;

public class VerseDao extends BaseDao {
	/*package*/ VerseDao(SQLiteDatabase db) {
		super(db, "verses");
	}

	/**
	 * Always closes the cursor. If a row fails, the error is logged and the partial list is
	 * returned.
	 */
	private static List<Verse> readVerses(final Cursor cursor) {
		final List<Verse> verses = new ArrayList<Verse>();
		try {
			while (cursor.moveToNext()) {
				Verse verse = verseFromCursor(cursor);

				// fill gaps between verse numbers with null entries
				int lastIndex = verses.size() - 1;
				if (lastIndex >= 0) {
					int previousV = verses.get(lastIndex).verseMeta.getVerse();
					int currentV = verse.verseMeta.getVerse();
					// For previous verse 3 and current verse 6, halfs is 2, so two nulls stand for
					// verses 4 and 5. Consecutive or repeated numbers give zero or less, and
					// nothing is added. A gap before the first row is never padded.
					int halfs = currentV - 1 - previousV;
					for (int i = 0; i < halfs; i++) {
						verses.add(null);
					}
				}

				verses.add(verse);
			}
		} catch (final Exception ex) {
			Timber.e(ex);
		} finally {
			cursor.close();
		}
		return verses;
	}

	public static Verse verseFromCursor(final Cursor cursor) {
		// Columns are found by name, so every query here must return _id, n, b, t, c, v and w.
		return new Verse(
			cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)),
			cursor.getString(cursor.getColumnIndex("n")),
			cursor.getInt(cursor.getColumnIndex("b")),
			cursor.getString(cursor.getColumnIndex("t")),
			cursor.getInt(cursor.getColumnIndex("c")),
			cursor.getInt(cursor.getColumnIndex("v")),
			cursor.getString(cursor.getColumnIndex("w"))
		);
	}

	public SparseArray<Verse> getVersesByRefs(final CrossRefs refs) {
		// Each reference is expanded to every id from refStart to refEnd. The do-while always adds
		// refStart once, and the linked set removes repeats while keeping first-seen order.
		final LinkedHashSet<Integer> idSet = new LinkedHashSet<>();
		for (int i = 0; i < refs.size(); i++) {
			CrossRef ref = refs.get(i);
			int id = ref.refStart;
			do {
				idSet.add(id);
				id++;
			} while (id <= ref.refEnd);
			idSet.add(ref.refEnd);
		}
		// Removes the id value 0, which can come from a reference whose refEnd is 0.
		idSet.remove(0);

		// An empty id set returns an empty map without running a query.
		if (idSet.size() > 0) {
			final Cursor cursor = rawQuery(
				h.c.c.a.e.c(
					qualifiedColumn("verses", "_id"),
					qualifiedColumn("books", "n"),
					qualifiedColumn("verses", "b"),
					qualifiedColumn("books", "t"),
					qualifiedColumn("verses", "c"),
					qualifiedColumn("verses", "v"),
					qualifiedColumn("verses", "w")
				)
					.b("verses")
					.b("books")
					.b(joinCondition("verses", "b", "books", "b"))
					.c(inCondition(qualifiedColumn("verses", "k"), idSet))
					.a()
			);
			final List<Verse> verses = readVerses(cursor);
			final SparseArray<Verse> map = new SparseArray<>(verses.size());
			for (Verse verse : verses) {
				// Skips the gap placeholders that readVerses inserted.
				if (verse != null) {
					map.put(verse.globalId(), verse);
				}
			}
			return map;
		}
		return new SparseArray<>();
	}

	public List<Verse> getVersesInRange(final int refStart, final int refEnd) {
		// Matches rows on the k column between refStart and refEnd; the result keeps the null
		// placeholders for gaps.
		final Cursor cursor = rawQuery(
			h.c.c.a.e.c(
				qualifiedColumn("verses", "_id"),
				qualifiedColumn("books", "n"),
				qualifiedColumn("verses", "b"),
				qualifiedColumn("books", "t"),
				qualifiedColumn("verses", "c"),
				qualifiedColumn("verses", "v"),
				qualifiedColumn("verses", "w")
			)
				.b("verses")
				.b("books")
				.b(joinCondition("verses", "b", "books", "b"))
				.c(rangeCondition(qualifiedColumn("verses", "k"), refStart, refEnd))
				.a()
		);
		return readVerses(cursor);
	}

	public List<Verse> getVersesInChapter(final Book book, final int chapter) {
		// Matches the book by its code in books.n and the chapter in verses.c, so the list
		// positions follow verse numbers within that chapter.
		final Cursor cursor = rawQuery(
			h.c.c.a.e.c(
				qualifiedColumn("verses", "_id"),
				qualifiedColumn("books", "n"),
				qualifiedColumn("verses", "b"),
				qualifiedColumn("books", "t"),
				qualifiedColumn("verses", "c"),
				qualifiedColumn("verses", "v"),
				qualifiedColumn("verses", "w")
			)
				.b("verses")
				.b("books")
				.b(joinCondition("verses", "b", "books", "b"))
				.c(equalsCondition(qualifiedColumn("books", "n"), book.code))
				.b(equalsCondition(qualifiedColumn("verses", "c"), chapter))
				.a()
		);
		return readVerses(cursor);
	}

	public List<Verse> getVersesByIds(final LinkedHashSet<Integer> idSet) {
		// Passes the given set straight into the query with no empty check and no removal of id 0,
		// unlike getVersesByRefs.
		final Cursor cursor = rawQuery(
			h.c.c.a.e.c(
				qualifiedColumn("verses", "_id"),
				qualifiedColumn("books", "n"),
				qualifiedColumn("verses", "b"),
				qualifiedColumn("books", "t"),
				qualifiedColumn("verses", "c"),
				qualifiedColumn("verses", "v"),
				qualifiedColumn("verses", "w")
			)
				.b("verses")
				.b("books")
				.b(joinCondition("verses", "b", "books", "b"))
				.c(inCondition(qualifiedColumn("verses", "k"), idSet))
				.a()
		);
		return readVerses(cursor);
	}
}
