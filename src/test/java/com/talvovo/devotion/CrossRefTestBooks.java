/*
 * Builds book databases for tests as installed books look. Each helper writes a book_metas row
 * through bookMetaTable and an SQLite file at the location BookPaths gives, then fills its tables
 * with SQL. installKjv extends the copied Bible with VERSES, and installCrossRefs creates a refs
 * table from the given rows. installMindMap creates persons, aliases, relations, verse links and
 * one place, whose verse ids point at those KJV rows. assertOpensReader checks an intent meant for
 * the reader.
 */
package com.talvovo.devotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.util.BookPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Installs books the way the app does (a book_metas row and the file where BookPaths puts it):
 * the bundled KJV with a few more real verses, cross-reference books and a small mind map.
 */
public final class CrossRefTestBooks {
    /**
     * Rows of {book, chapter, verse, text}; the mind map's verse ids refer to several of them, so
     * those verses have text.
     */
    private static final Object[][] VERSES = {
            {45, 5, 8, "But God commendeth his love toward us, in that, while we were yet sinners, Christ died for us."},
            {62, 4, 9, "In this was manifested the love of God toward us, because that God sent his only begotten Son into the world, that we might live through him."},
            {62, 4, 10, "Herein is love, not that we loved God, but that he loved us, and sent his Son to be the propitiation for our sins."},
            {33, 5, 2, "But thou, Bethlehem Ephratah, though thou be little among the thousands of Judah, yet out of thee shall he come forth unto me that is to be ruler in Israel; whose goings forth have been from of old, from everlasting."},
            {40, 2, 1, "Now when Jesus was born in Bethlehem of Judaea in the days of Herod the king, behold, there came wise men from the east to Jerusalem,"},
            {42, 2, 4, "And Joseph also went up from Galilee, out of the city of Nazareth, into Judaea, unto the city of David, which is called Bethlehem; (because he was of the house and lineage of David:)"},
            {1, 21, 3, "And Abraham called the name of his son that was born unto him, whom Sarah bare to him, Isaac."},
            {1, 25, 26, "And after that came his brother out, and his hand took hold on Esau's heel; and his name was called Jacob: and Isaac was threescore years old when she bare them."},
            {1, 32, 28, "And he said, Thy name shall be called no more Jacob, but Israel: for as a prince hast thou power with God and with men, and hast prevailed."},
    };

    public static BookMeta installKjv() throws Exception {
        // Must come first: the copied file holds the verses table the inserts need, and on a
        // missing file openOrCreateDatabase would make an empty database and the insert would
        // fail.
        MainTestHost.installBible();
        BookMeta kjv = BookMeta.getKJV();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(BookPaths.getBookFile(kjv), null);
        for (Object[] v : VERSES) {
            int b = (Integer) v[0], c = (Integer) v[1], n = (Integer) v[2];
            db.execSQL("INSERT INTO verses (b, c, v, w, k) VALUES (?, ?, ?, ?, ?)",
                    new Object[]{b, c, n, v[3], b * 1000000 + c * 1000 + n});
        }
        db.close();
        App.getAnalytics().bookMetaTable().saveBook(kjv);
        return kjv;
    }

    private static SQLiteDatabase install(BookMeta meta) {
        // Set before saveBook so the stored row marks the book enabled.
        meta.enabled = true;
        File file = BookPaths.getBookFile(meta);
        // SQLite does not create missing directories, so the file's folder is made first.
        file.getParentFile().mkdirs();
        App.getAnalytics().bookMetaTable().saveBook(meta);
        // The caller owns the open database and closes it after filling its tables.
        return SQLiteDatabase.openOrCreateDatabase(file, null);
    }

    /** A crs_ref book with rows {source, refStart, refEnd, votes}. */
    public static BookMeta installCrossRefs(String key, String code, String file, int[][] refs) {
        BookMeta meta = new BookMeta(0, 1, key, code, code + " cross references", "", "Public Domain", "",
                "latin", "en", file);
        // Set before install, which saves the row with this type.
        meta.bookType = BookMeta.BookTypes.CROSS_REFERENCE;
        SQLiteDatabase db = install(meta);
        db.execSQL("CREATE TABLE refs (s INTEGER, rs INTEGER, re INTEGER, v INTEGER)");
        for (int[] r : refs) {
            // Columns s, rs, re, v take {source, refStart, refEnd, votes} in that order.
            db.execSQL("INSERT INTO refs VALUES (?, ?, ?, ?)", new Object[]{r[0], r[1], r[2], r[3]});
        }
        db.close();
        return meta;
    }

    /**
     * Isaac (10), son of Abraham (11) and Sarah (12), husband of Rebekah (13), father of Esau (14)
     * and Jacob (15, also called Israel); and Bethlehem (1) in Micah 5:2, Matthew 2:1 and Luke 2:4.
     */
    public static BookMeta installMindMap() {
        BookMeta meta = new BookMeta(0, 1, "APP-ENG-MAP", "MAP", "Mind map", "", "Public Domain", "",
                "latin", "en", "mind_map");
        meta.bookType = BookMeta.BookTypes.MIND_MAP;
        SQLiteDatabase db = install(meta);
        // The four count columns are NOT NULL, so the person rows below write zeros into them.
        db.execSQL("CREATE TABLE persons (_id INTEGER NOT NULL PRIMARY KEY, gen INTEGER, o_cnt INTEGER NOT NULL, "
                + "ov_cnt INTEGER NOT NULL, to_cnt INTEGER NOT NULL, tov_cnt INTEGER NOT NULL, desc TEXT)");
        db.execSQL("CREATE TABLE person_aliases (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "person_id INTEGER NOT NULL, alias TEXT NOT NULL, is_name INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE person_relations (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "person_id INTEGER NOT NULL, related_id INTEGER NOT NULL, r_type INTEGER)");
        db.execSQL("CREATE TABLE person_verses (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "person_id INTEGER NOT NULL, alias_id INTEGER NOT NULL, s INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE places (_id INTEGER PRIMARY KEY, name TEXT, lt REAL, ln REAL)");
        db.execSQL("CREATE TABLE place_verses (place_id INTEGER, s INTEGER)");
        // Each row is {id, gen, name}; the name goes into desc after "Patriarch " and into an
        // alias.
        Object[][] persons = {{10, 1, "Isaac"}, {11, 1, "Abraham"}, {12, 2, "Sarah"}, {13, 2, "Rebekah"},
                {14, 1, "Esau"}, {15, 1, "Jacob"}};
        for (Object[] p : persons) {
            db.execSQL("INSERT INTO persons VALUES (?, ?, 0, 0, 0, 0, ?)", new Object[]{p[0], p[1], "Patriarch " + p[2]});
            // Alias id is ten times the person id, with is_name 1: Isaac (10) gets alias 100 and
            // Jacob (15) gets 150, the ids person_verses refers to.
            db.execSQL("INSERT INTO person_aliases VALUES (?, ?, ?, 1)", new Object[]{10 * (Integer) p[0], p[0], p[2]});
        }
        // Jacob's second alias, with is_name 0, so he has aliases 150 and 151, and only 150 has
        // is_name 1.
        db.execSQL("INSERT INTO person_aliases VALUES (151, 15, 'Israel', 0)");
        // r_type: 2 wife, 3 father, 4 mother, 5 brother, 7 son
        int[][] relations = {{10, 11, 3}, {10, 12, 4}, {10, 13, 2}, {10, 14, 7}, {10, 15, 7},
                {14, 10, 3}, {14, 13, 4}, {14, 15, 5}, {15, 10, 3}, {15, 13, 4}, {15, 14, 5}};
        for (int[] r : relations) {
            db.execSQL("INSERT INTO person_relations (person_id, related_id, r_type) VALUES (?, ?, ?)",
                    new Object[]{r[0], r[1], r[2]});
        }
        // Rows are {person, alias, verse id}: Isaac under alias 100 at 1021003 and 1025026, and
        // Jacob under 150 at 1025026 and as Israel (151) at 1032028, i.e. book 1 at 21:3, 25:26
        // and 32:28, all rows of VERSES.
        int[][] verses = {{10, 100, 1021003}, {10, 100, 1025026}, {15, 150, 1025026}, {15, 151, 1032028}};
        for (int[] v : verses) {
            db.execSQL("INSERT INTO person_verses (person_id, alias_id, s) VALUES (?, ?, ?)",
                    new Object[]{v[0], v[1], v[2]});
        }
        db.execSQL("INSERT INTO places VALUES (1, 'Bethlehem', 31.7054, 35.2024)");
        // Packed like k above: 33005002 is book 33, chapter 5, verse 2, a row of VERSES.
        for (int s : new int[]{33005002, 40002001, 42002004}) {
            db.execSQL("INSERT INTO place_verses VALUES (1, ?)", new Object[]{s});
        }
        db.close();
        return meta;
    }

    /** The intent opens the reader at book, chapter, verse in the version with the key. */
    public static void assertOpensReader(Intent intent, Object... bookChapterVerseKey) {
        assertEquals("com.talvovo.devotion.ui.activities.WordActivity", intent.getComponent().getClassName());
        List<Object> values = new ArrayList<>();
        // Only the extras' values are compared, not their keys or order; values match by equals,
        // so an Integer 3 does not match a Long 3.
        for (String key : intent.getExtras().keySet()) values.add(intent.getExtras().get(key));
        assertTrue(values + " holds " + Arrays.toString(bookChapterVerseKey),
                values.containsAll(Arrays.asList(bookChapterVerseKey)));
    }
}
