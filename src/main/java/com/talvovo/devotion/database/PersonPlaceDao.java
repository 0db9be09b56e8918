/*
 * Reads people, their relatives and aliases, places, and verse counts from a genealogy SQLite
 * database, and fills verse references with verse text. Each public method builds SQL text from
 * the BaseDao formatters and the e builder, runs it through rawQuery, and hands the cursor to one
 * private reader. That reader walks the cursor and closes it in finally. In getPersonTree,
 * buildPersonQuery rows become a Passage tree through readPersonTree, buildAliasQuery rows add
 * verse refs to the tree's segments, and attachVerses then loads matching verses from every book.
 * The chapter count methods turn a book, chapter and verse count into a range of global verse ids
 * with VerseMeta.globalId.
 */
package com.talvovo.devotion.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.talvovo.devotion.App;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.data.reader.CrossRef;
import com.talvovo.devotion.data.reader.CrossRefVerseRange;
import com.talvovo.devotion.data.reader.CrossRefs;
import com.talvovo.devotion.data.reader.Verse;
import com.talvovo.devotion.data.reader.VerseMeta;
import com.talvovo.devotion.data.genealogy.Passage;
import com.talvovo.devotion.data.genealogy.PassageSegment;
import com.talvovo.devotion.data.genealogy.Place;

import h.c.c.a.e;
import h.c.c.a.SelectType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import timber.log.Timber;

public class PersonPlaceDao extends BaseDao {
    /**
     * Built only on a direct SQLiteDatabase, so rawQuery runs on it. The provider-based insert,
     * update and delete helpers of BaseDao return -1 or false here.
     */
    PersonPlaceDao(SQLiteDatabase database) {
        super(database, "");
    }
    /**
     * Reading errors are logged, and the places read so far are returned. The cursor is closed in
     * every case.
     */
    private ArrayList<Place> readPlaces(Cursor cursor) {
        ArrayList<Place> places = new ArrayList<>(cursor.getCount());
        try {
            while (cursor.moveToNext()) {
                Place place = new Place();
                place.placeId = cursor.getLong(cursor.getColumnIndex("place_id"));
                place.name = cursor.getString(cursor.getColumnIndex("name"));
                place.latitude = cursor.getDouble(cursor.getColumnIndex("lt"));
                place.longitude = cursor.getDouble(cursor.getColumnIndex("ln"));
                places.add(place);
            }
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
        } finally {
            cursor.close();
        }
        return places;
    }
    /**
     * Rows whose alias_id matches no segment of the tree are skipped. Each matching row adds one
     * CrossRef that starts at the row's verse id s.
     */
    private static void addAliasRefs(Cursor cursor, Passage root) {
        try {
            while (cursor.moveToNext()) {
                PassageSegment segment = root.findSegment(cursor.getInt(cursor.getColumnIndex("alias_id")));
                if (segment != null) {
                    CrossRef verse = new CrossRef(cursor.getInt(cursor.getColumnIndex("s")), 0, 1);
                    segment.refs.add(verse);
                }
            }
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
        } finally {
            cursor.close();
        }
    }

    /**
     * Rows are grouped by person id, and each person's names are joined with " | " in row order.
     * SparseArray keeps its keys sorted, so the result is in ascending person id order. For
     * example, rows (7,A), (7,B), (3,C) give [("C",3), ("A | B",7)].
     */
    private static List<Pair<String, Long>> readAliasNames(Cursor cursor) {
        SparseArray<StringBuilder> names = new SparseArray<>();
        try {
            while (cursor.moveToNext()) {
                int personId = cursor.getInt(cursor.getColumnIndex("person_id"));
                String name = cursor.getString(cursor.getColumnIndex("alias"));
                StringBuilder alias = names.get(personId);
                if (alias == null) names.put(personId, new StringBuilder()
                        .append(name));
                else alias.append(" | ").append(name);
            }
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
        } finally {
            cursor.close();
        }

        List<Pair<String, Long>> personAliases = new ArrayList<>(names.size());
        for (int i = 0; i < names.size(); i++) {
            StringBuilder alias = names.valueAt(i);
            personAliases.add(new Pair<>(alias.toString(), (long) names.keyAt(i)));
        }
        return personAliases;
    }

    // Rows come ordered by relation type, so the person itself (type 0) is read before its relatives
    private Passage readPersonTree(Cursor cursor) {
        // These track the relative and the root person being read. Consecutive rows with the same
        // id are further aliases of that person, not a new person.
        long relatedPersonId = -1;
        long sliblingPersonId = -1;
        int relationType, relatedType = -1;
        Passage root = null, relatedPerson = null;
        try {
            while (cursor.moveToNext()) {
                long personId = cursor.getLong(cursor.getColumnIndex("person_id"));
                relationType = cursor.getInt(cursor.getColumnIndex("r_type"));
                // A new relative id first links the previous relative to the root with its own
                // relation type. Each relative is therefore linked once, with all its aliases
                // read. Example: rows (r0,p1,a1), (r0,p1,a2), (r3,p5,a9), (r3,p5,a10), (r4,p6,a11)
                // give root p1 with two segments, p5 linked as type 3 when the p6 row arrives, and
                // p6 linked after the loop.
                if (relationType > 0) {
                    if (relatedPersonId == personId) readAlias(cursor, relatedPerson);
                    else {
                        if (relatedPerson != null) root.linkPassage(relatedPerson, relatedType);
                        relatedPerson = readPerson(cursor, personId, root, relationType);
                        readAlias(cursor, relatedPerson);
                        relatedPersonId = personId;
                        relatedType = relationType;
                    }
                } else {
                    // Repeated type-0 rows add aliases to the root. A different type-0 id would
                    // replace the root.
                    if (sliblingPersonId == personId) readAlias(cursor, root);
                    else {
                        root = readPerson(cursor, personId, null, 0);
                        readAlias(cursor, root);
                        sliblingPersonId = personId;
                    }
                }
            }
            // The last relative has no later row to trigger its link, so it is linked here.
            if (relatedPerson != null) root.linkPassage(relatedPerson, relatedType);
        } finally {
            cursor.close();
        }
        return root;
    }

    private static SparseIntArray readVerseCounts(Cursor cursor) {
        // Maps each global verse id s to its _count. With the GROUP BY used by callers there is
        // one row per verse. Verses without rows are absent, and get() then returns 0.
        SparseIntArray counts = new SparseIntArray();
        try {
            while (cursor.moveToNext()) {
                counts.put(cursor.getInt(cursor.getColumnIndex("s")), cursor.getInt(cursor.getColumnIndex("_count")));
            }
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
        } finally {
            cursor.close();
        }
        return counts;
    }

    /**
     * For each book i, fetch that book's verses for all the refs. Then, for each ref j, collect
     * consecutive verses from refStart to refEnd, stopping at the first missing one. Example: for
     * a ref covering 100 to 102 where the book has 100 and 101 but not 102, a range of two verses
     * is added. If 100 is missing, nothing is added even when 101 exists.
     */
    private static void attachVerses(List<BookMeta> books, CrossRefs crossRefs) {
        for (int i = 0; i < books.size(); i++) {
            int count = 0;
            BookMeta bookMeta = books.get(i);
            SparseArray<Verse> verses = App.getAnalytics()
                    .verseTextDao(bookMeta)
                    .getVersesByRefs(crossRefs);
            Timber.d("refs:%d", verses
                    .size());
            for (int j = 0; j < crossRefs.size(); j++) {
                CrossRef verse = crossRefs.get(j);
                CrossRefVerseRange verseRefs = new CrossRefVerseRange();
                int refStart = verse.refStart;
                // The do-while always looks up refStart, even when refEnd is below it.
                do {
                    Verse refVerse = verses
                            .get(refStart);
                    if (refVerse == null) break;
                    verseRefs.add(refVerse);
                    refStart++;
                } while (refStart <= verse.refEnd);
                if (verseRefs.size() > 0) {
                    verse.addVerse(j, i, verseRefs);
                    count++;
                }
            }
            // count is used only for this log line.
            Timber.d("added:%d", count);
        }
    }

    /**
     * Builds a Passage from the current row. Parent names are added only for relatives (root
     * non-null) of types 5 to 8, and only when the id is positive and the name non-empty.
     */
    private Passage readPerson(Cursor cursor, long personId, Passage root, int type) {
        // All counts and the description come from the current row and are used for the root and
        // the relatives alike.
        int generation = cursor.getInt(cursor.getColumnIndex("gen"));
        int occurenceCount = cursor.getInt(cursor.getColumnIndex("o_cnt"));
        int verseOccurenceCount = cursor.getInt(cursor.getColumnIndex("ov_cnt"));
        int topSubCount = cursor.getInt(cursor.getColumnIndex("to_cnt"));
        int topSubVerseCount = cursor.getInt(cursor.getColumnIndex("tov_cnt"));
        String description = cursor.getString(cursor.getColumnIndex("desc"));
        Passage person = new Passage(personId, generation, occurenceCount, verseOccurenceCount, topSubCount, topSubVerseCount, description);
        if (root != null) {
            if (type == 7 || type == 8 || type == 5 || type == 6) {
                long parentId = cursor.getLong(cursor.getColumnIndex("father_id"));
                if (parentId > 0) {
                    String name = cursor.getString(cursor.getColumnIndex("father"));
                    if (!TextUtils.isEmpty(name)) {
                        // A parent is a stub holding only its id and the name column as one
                        // segment. The father gets generation 1 and the mother generation 2, with
                        // zero counts and an empty description.
                        Passage parent = new Passage(parentId, 1, 0, 0, 0, 0, "");
                        parent.addSegment(0, name, 0, 0);
                        person.father = parent;
                    }
                }
                long mother = cursor.getLong(cursor.getColumnIndex("mother_id"));
                if (mother > 0) {
                    String name = cursor.getString(cursor.getColumnIndex("mother"));
                    if (!TextUtils.isEmpty(name)) {
                        Passage mama = new Passage(mother, 2, 0, 0, 0, 0, "");
                        mama.addSegment(0, name, 0, 0);
                        person.mother = mama;
                    }
                }
            }
        }
        return person;
    }

    /**
     * Each row contributes one segment: the alias id, its text, the is_name flag and the row's
     * verse id s.
     */
    private void readAlias(Cursor cursor, Passage person) {
        long id = cursor.getLong(cursor.getColumnIndex("alias_id"));
        String alias = cursor.getString(cursor.getColumnIndex("alias"));
        int isName = cursor.getInt(cursor.getColumnIndex("is_name"));
        int refId = cursor.getInt(cursor.getColumnIndex("s"));
        person.addSegment(id, alias, isName, refId);
    }

    /**
     * Adds one CrossRef per row to the given collection and returns that same collection. On error
     * it returns whatever was added before.
     */
    private static CrossRefs readCrossRefs(Cursor cursor, CrossRefs verses) {
        try {
            while (cursor.moveToNext()) {
                int refId = cursor.getInt(cursor.getColumnIndex("s"));
                CrossRef refValue = new CrossRef(refId, 0, 1);
                verses.add(refValue);
            }
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
        } finally {
            cursor.close();
        }
        return verses;
    }

    // Rows of the person (r_type 0) and of its relatives, one per alias, with first verse and parent names
    private String buildPersonQuery(long personId) {
        // A parenthesized subquery over person_verses, correlated with the outer alias through
        // alias_id=person_aliases._id and aliased as 's'.
        String placeId = BaseDao.quotedAlias(String.format("(%s)", e.c("s")
            .b("person_verses")
            .c("alias_id=" + qualifiedColumn("person_aliases", "_id"))
            .f("alias_id").c(1)
            .a()), "s");
        // The person's own rows carry constant 0 parent ids, so readPerson never uses them for the
        // root.
        String fatherId = BaseDao.quotedAlias("0", "father_id");
        String motherId = BaseDao.quotedAlias("0", "mother_id");
        String father = e.c("related_id")
            .b("person_relations")
            .c("person_id=" + qualifiedColumn("persons", "_id"))
            .b(equalsCondition("r_type", 3)).a();
        // For relatives with r_type up to 3 this gives 0. Otherwise it gives the related_id of
        // that relative's own r_type 3 relation. For example, a type-5 row gets its father id and
        // a type-2 row gets 0.
        String state2 = BaseDao.quotedAlias(String.format(Locale.ENGLISH, "(CASE WHEN %s<=%d THEN 0 ELSE (%s) END)",
            "r_type", 3, father), "father_id");
        String mother = e.c("related_id")
            .b("person_relations")
            .c("person_id=" + qualifiedColumn("persons", "_id"))
            .b(equalsCondition("r_type", 4)).a();
        // Same pattern for the mother: r_type up to 4 gives 0, and higher types look up the
        // relative's r_type 4 relation.
        String state3 = BaseDao.quotedAlias(String.format(Locale.ENGLISH, "(CASE WHEN %s<=%d THEN 0 ELSE (%s) END)",
                "r_type", 4, mother), "mother_id");
        // First branch: one row per alias of the person, with r_type fixed at 0.
        String nonRelatedStateNoVerses = e.c(BaseDao.quotedAlias("0", "r_type"),
                "person_id", "gen", BaseDao.quotedAlias(qualifiedColumn("person_aliases", "_id"), "alias_id"), "alias", "is_name",
                "o_cnt", "ov_cnt",
                "to_cnt", "tov_cnt",
                "desc", placeId, fatherId, motherId)
            .b("persons").b("person_aliases")
            .b(joinCondition("person_aliases", "person_id",
                    "persons", "_id"))
                .c(equalsCondition(qualifiedColumn("persons", "_id"), personId))
                .a();

        // Second branch: one row per alias of each relative. related_id is renamed to person_id so
        // the columns line up with the first branch for UNION ALL.
        String relatedState = e.c("r_type", BaseDao.quotedAlias("related_id", "person_id"),
            "gen", BaseDao.quotedAlias(qualifiedColumn("person_aliases", "_id"), "alias_id"), "alias", "is_name",
            "o_cnt", "ov_cnt",
            "to_cnt", "tov_cnt",
            "desc", placeId,
            state2, state3)
            .b("person_relations")
            .b("persons").b(joinCondition("person_relations", "related_id",
            "persons", "_id"))
            .b("person_aliases").b(joinCondition("person_aliases", "person_id", "person_relations", "related_id"))
            .c(equalsCondition(qualifiedColumn("person_relations", "person_id"), personId))
            .a();

        // The ordering puts type-0 rows first and keeps each relative's aliases together, which is
        // the grouping readPersonTree depends on.
        String buildQuery = String.format("%s UNION ALL %s ORDER BY %s, %s, %s",
                nonRelatedStateNoVerses, relatedState,
                "r_type", "person_id", "alias_id");

        // All aliases of the person whose id equals the row's father_id, joined with " | ".
        String nonrelatedFatherName = e.c(groupConcat("alias", " | "))
            .b("person_aliases")
            .c("person_id=father_id")
            .c("person_id")
            .b("_id")
            .a();

        String fatherName = BaseDao.quotedAlias(String.format(Locale.ENGLISH, "(CASE WHEN (%s <= 0 OR %s = null) THEN null ELSE (%s) END)",
                3, 3, nonrelatedFatherName), "father");

        // The variable is reused for the mother's aliases, matched on mother_id.
        nonrelatedFatherName = e.c(groupConcat("alias", " | "))
                .b("person_aliases")
                .c("person_id=mother_id")
                .c("person_id")
                .b("_id")
                .a();

        String motherName = BaseDao.quotedAlias(String.format(Locale.ENGLISH, "(CASE WHEN (%s <= 0 OR %s = null) THEN null ELSE (%s) END)",
                4, 4, nonrelatedFatherName), "mother");

        // The outer select keeps the union's columns and adds the father and mother name columns
        // that readPerson reads.
        return e
                .c("r_type", "person_id", "gen",
                        "alias_id", "alias", "is_name",
                        "o_cnt", "ov_cnt",
                        "to_cnt", "tov_cnt",
                        "desc", "s",
                        "father_id", "mother_id", fatherName, motherName)
            .b("(" + buildQuery + ')')
            .a();
    }
    /**
     * Joins every verse of every alias of the person. The rows are ordered by alias and then by
     * verse, so addAliasRefs appends refs in that order.
     */
    private String buildAliasQuery(long personId) {
        String similarQuery = e
                .c("alias_id", "s")
                .b("person_verses")
                .b("person_aliases")
                .b(joinCondition("person_verses", "alias_id",
                        "person_aliases", "_id"))
                .c(equalsCondition(qualifiedColumn("person_aliases", "person_id"), personId))
                .a();

        return String.format("%s ORDER BY %s, %s, %s",
                similarQuery,
                qualifiedColumn("person_aliases", "person_id"),
                qualifiedColumn("person_aliases", "_id"),
                "s");
    }
    /**
     * Finds the aliases of people with rows for the given global verse id, excluding person ids of
     * 1 or less. Ordering by person and alias id keeps each person's names in alias order when
     * readAliasNames joins them.
     */
    public List<Pair<String, Long>> getPersonNamesByVerse(int verseId) {
        String query = e
                .b(SelectType.distinct(qualifiedColumn("person_aliases", "person_id"),
                        qualifiedColumn("person_aliases", "alias")))
                .b("person_aliases")
                .b("person_verses")
                .b(BaseDao.joinCondition("person_aliases", "person_id",
                        "person_verses", "person_id"))
                .c(equalsCondition("s", verseId))
                .b(BaseDao.greaterThanCondition(qualifiedColumn("person_aliases", "person_id"), 1))
                .a();

        String ordering = qualifiedColumn("person_aliases", "person_id");
        query = String.format("%s ORDER BY %s, %s, %s",
                query, ordering,
                qualifiedColumn("person_aliases", "_id"),
                "s");

        return readAliasNames(rawQuery(query));
    }

    /**
     * Joins places to place_verses on the place id and keeps the rows for the given verse id.
     */
    public ArrayList<Place> getPlacesByVerse(int verseId) {
        String query = e
                .c("place_id", "name", "lt", "ln")
                .b("places")
                .b("place_verses")
                .b(joinCondition("places", "_id",
                        "place_verses", "place_id"))
                .c(equalsCondition(qualifiedColumn("place_verses", "s"), verseId))
                .a();

        return readPlaces(rawQuery(query));
    }

    /**
     * When the person query returns no rows, the result is null and no alias or verse queries run.
     */
    public Passage getPersonTree(List<BookMeta> books, long personId) {
        String query = buildPersonQuery(personId);
        Passage personGraph = readPersonTree(rawQuery(query));
        if (personGraph != null) {
            query = buildAliasQuery(personId) ;
            Cursor cursor = rawQuery(query);
            PersonPlaceDao.addAliasRefs(cursor, personGraph);

            // Each segment's refs are filled against every book, so one ref can receive verses
            // from several books.
            for (PassageSegment segment : personGraph.segments) {
                attachVerses(books, segment.refs);
            }
        }
        return personGraph;
    }
    public SparseIntArray countPersonVerses(String book, int chapter, int verseCount) {
        // The range runs from verse 1 to verseCount of the chapter, inclusive, in global ids.
        int start = VerseMeta.globalId(book, chapter, 1);
        int end = VerseMeta.globalId(book, chapter, verseCount);
        // Counts person rows per verse in the range, excluding person ids of 1 or less.
        String query = e.c("s", BaseDao.countColumn("person_id", "_count"))
                .b("person_verses")
                .c(BaseDao.rangeCondition("s", start, end))
                .b(BaseDao.greaterThanCondition("person_id", 1))
                .a() + " GROUP BY s";

        return readVerseCounts(rawQuery(query));
    }

    public SparseIntArray countPlaceVerses(String book, int chapter, int verseCount) {
        int start = VerseMeta.globalId(book, chapter, 1);
        int end = VerseMeta.globalId(book, chapter, verseCount);
        // Counts place_verses rows per verse in the range, with no id filter.
        String query = e.c("s", BaseDao.countColumn("s", "_count"))
                .b("place_verses")
                .c(BaseDao.rangeCondition("s", start, end))
                .a() + " GROUP BY s";
        return readVerseCounts(rawQuery(query));
    }
    /**
     * The personId argument is matched against place_id, and id only seeds the CrossRefs
     * collection.
     */
    public CrossRefs getPlaceCrossRefs(List<BookMeta> list, int id, long personId) {
        String query = e.c("s")
                .b("place_verses")
                .c(BaseDao.equalsCondition("place_id", personId))
                .a();
        CrossRefs refs = readCrossRefs(rawQuery(query), new CrossRefs(id));
        attachVerses(list, refs);
        return refs;
    }
}
