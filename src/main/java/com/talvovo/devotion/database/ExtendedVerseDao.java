/*
 * Loads verses like VerseDao, but also reads the ic and iv columns into the longer Verse
 * constructor, and matches verses on the ik column instead of k. Each of its three overrides asks
 * for the same joined verse and book columns plus those two. It then hands the cursor to
 * readExtendedVerses, which, unlike readVerses, adds no null placeholders for missing verse
 * numbers, so the list holds one entry per row.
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

public class ExtendedVerseDao extends VerseDao {
	/*package*/ ExtendedVerseDao(SQLiteDatabase db) {
		super(db);
	}

	/**
	 * Always closes the cursor. If a row fails to convert, the error is logged and the verses read
	 * so far are returned.
	 */
	private static List<Verse> readExtendedVerses(final Cursor cursor) {
		final List<Verse> verses = new ArrayList<>();
		try {
			while (cursor.moveToNext()) {
				verses.add(extendedVerseFromCursor(cursor));
			}
		} catch (final Exception ex) {
			Timber.e(ex, ex.getMessage());
		} finally {
			cursor.close();
		}
		return verses;
	}

	public static Verse extendedVerseFromCursor(final Cursor cursor) {
		// Each column is looked up by name, so the query must return columns named _id, n, b, t,
		// c, v, ic, iv and w.
		return new Verse(
			cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)),
			cursor.getString(cursor.getColumnIndex("n")),
			cursor.getInt(cursor.getColumnIndex("b")),
			cursor.getString(cursor.getColumnIndex("t")),
			cursor.getInt(cursor.getColumnIndex("c")),
			cursor.getInt(cursor.getColumnIndex("v")),
			cursor.getInt(cursor.getColumnIndex("ic")),
			cursor.getInt(cursor.getColumnIndex("iv")),
			cursor.getString(cursor.getColumnIndex("w"))
		);
	}

	@Override
	public SparseArray<Verse> getVersesByRefs(final CrossRefs refs) {
		// Expands each cross-reference into every id from refStart to refEnd. The do-while adds
		// refStart even when refEnd is smaller: refStart 10 with refEnd 12 gives 10, 11, 12, while
		// refStart 10 with refEnd 0 gives 10 and 0. The linked set drops duplicates and keeps
		// first-seen order.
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
		// Set.remove(Object) drops the id value 0 here, not the element at index 0.
		idSet.remove(0);

		// With no ids left, no query runs and an empty map is returned.
		if (idSet.size() > 0) {
			final Cursor cursor = rawQuery(
				h.c.c.a.e.c(
					qualifiedColumn("verses", "_id"),
					qualifiedColumn("books", "n"),
					qualifiedColumn("verses", "b"),
					qualifiedColumn("books", "t"),
					qualifiedColumn("verses", "c"),
					qualifiedColumn("verses", "v"),
					qualifiedColumn("verses", "ic"),
					qualifiedColumn("verses", "iv"),
					qualifiedColumn("verses", "w")
				)
					.b("verses")
					.b("books")
					.b(joinCondition("verses", "b", "books", "b"))
					.c(inCondition(qualifiedColumn("verses", "ik"), idSet))
					.a()
			);
			final List<Verse> verses = readExtendedVerses(cursor);
			final SparseArray<Verse> map = new SparseArray<>(verses.size());
			for (Verse verse : verses) {
				// Keyed by iGlobalId, so two verses with the same id leave only the later one.
				map.put(verse.iGlobalId(), verse);
			}
			return map;
		}
		return new SparseArray<>();
	}

	@Override
	public List<Verse> getVersesInRange(final int refStart, final int refEnd) {
		// Selects the verses whose ik value falls in the range given by refStart and refEnd.
		final Cursor cursor = rawQuery(
			h.c.c.a.e.c(
				qualifiedColumn("verses", "_id"),
				qualifiedColumn("books", "n"),
				qualifiedColumn("verses", "b"),
				qualifiedColumn("books", "t"),
				qualifiedColumn("verses", "c"),
				qualifiedColumn("verses", "v"),
				qualifiedColumn("verses", "ic"),
				qualifiedColumn("verses", "iv"),
				qualifiedColumn("verses", "w")
			)
				.b("verses")
				.b("books")
				.b(joinCondition("verses", "b", "books", "b"))
				.c(rangeCondition(qualifiedColumn("verses", "ik"), refStart, refEnd))
				.a()
		);
		return readExtendedVerses(cursor);
	}

	@Override
	public List<Verse> getVersesInChapter(final Book book, final int chapter) {
		// Filters on the book's code in books.n and on the chapter number in verses.c.
		final Cursor cursor = rawQuery(
			h.c.c.a.e.c(
				qualifiedColumn("verses", "_id"),
				qualifiedColumn("books", "n"),
				qualifiedColumn("verses", "b"),
				qualifiedColumn("books", "t"),
				qualifiedColumn("verses", "c"),
				qualifiedColumn("verses", "v"),
				qualifiedColumn("verses", "ic"),
				qualifiedColumn("verses", "iv"),
				qualifiedColumn("verses", "w")
			)
				.b("verses")
				.b("books")
				.b(joinCondition("verses", "b", "books", "b"))
				.c(equalsCondition(qualifiedColumn("books", "n"), book.code))
				.b(equalsCondition(qualifiedColumn("verses", "c"), chapter))
				.a()
		);
		return readExtendedVerses(cursor);
	}
}
