/*
 * Exercises the local app database through the DAOs App.getAnalytics() returns: user and history
 * bookmarks in BookmarkDao, book metas in BookMetaTable and font rows in FontDao. Each test
 * inserts rows, reads them back through the finder methods and checks the titles, ordering and
 * filters built from the stored fields. Every insert's boolean result is asserted first, so a
 * failed write shows up before the reads.
 */
package com.talvovo.devotion.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talvovo.devotion.App;
import com.talvovo.devotion.data.fonts.GraceFont;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.data.reader.BookmarkAuto;
import com.talvovo.devotion.data.reader.BookmarkUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The app database (app.db) through the DAOs DatabaseManager hands out: bookmarks, book metas, fonts.
 */
@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    @Test
    public void userBookmarkIsInsertedFoundAndDeleted() {
        BookmarkDao dao = App.getAnalytics().bookmarkDao();
        BookmarkUser bookmark = new BookmarkUser("JHN", 43, "John", 3, 16, "For God so loved the world");
        bookmark.versionCode = "KJV";
        bookmark.updateTime();
        assertTrue(dao.insertBookmark(bookmark));

        // The lookup goes by the bookmark's verse meta, not by id.
        List<BookmarkUser> found = dao.findUserBookmarksAtVerse(bookmark.getVerseMeta());
        assertEquals(1, found.size());
        // The title joins book name, chapter and verse and adds the versionCode set above in
        // brackets.
        assertEquals("John 3:16 (KJV)", found.get(0).getTitle());
        assertEquals("For God so loved the world", found.get(0).getWord());
        assertEquals(1, dao.findAllUserBookmarks().size());

        assertTrue(dao.deleteBookmark(found.get(0)));
        assertTrue(dao.findUserBookmarksAtVerse(bookmark.getVerseMeta()).isEmpty());
        assertTrue(dao.findAllUserBookmarks().isEmpty());
    }

    @Test
    public void historyBookmarkIsFoundByBookAndChapter() {
        BookmarkDao dao = App.getAnalytics().bookmarkDao();
        BookmarkAuto genesis1 = new BookmarkAuto("GEN", 1, "Genesis", 1, "In the beginning");
        // The dates 1000 and 2000 set the order the history list must come back in.
        genesis1.date = 1000;
        BookmarkAuto genesis2 = new BookmarkAuto("GEN", 1, "Genesis", 2, "Thus the heavens");
        genesis2.date = 2000;
        assertTrue(dao.insertBookmark(genesis1));
        assertTrue(dao.insertBookmark(genesis2));
        // A user bookmark on the same chapter is not history.
        assertTrue(dao.insertBookmark(new BookmarkUser("GEN", 1, "Genesis", 2, 1, "Thus")));

        // insertBookmark fills in id on the object passed, which is why genesis2.id can be
        // compared; the user bookmark on Genesis 2 is not the one found.
        BookmarkAuto found = dao.findAutoBookmark("GEN", 2);
        assertEquals(genesis2.id, found.id);
        // A history title has book and chapter only.
        assertEquals("Genesis 2", found.getTitle());
        assertNull(dao.findAutoBookmark("JHN", 3));

        // History lists the latest reading first.
        List<BookmarkAuto> history = dao.findAllAutoBookmarks();
        // Two rows, not three, since the user bookmark is left out; genesis2 with date 2000 comes
        // before genesis1 with 1000.
        assertEquals(2, history.size());
        assertEquals(genesis2.id, history.get(0).id);
    }

    /**
     * Builds an enabled or disabled meta with version 3, localVersion 2, no link and a file name
     * from the lower-cased code, so KJV gets the file kjv.
     */
    private static BookMeta meta(String key, String code, String type, boolean enabled) {
        BookMeta meta = new BookMeta(0, 3, key, code, code + " title", "about " + code, "PD", null,
                "latin", "en", code.toLowerCase());
        meta.bookType = type;
        meta.enabled = enabled;
        meta.localVersion = 2;
        return meta;
    }

    @Test
    public void bookMetasAreSavedAndReadBack() {
        BookMetaTable table = App.getAnalytics().bookMetaTable();
        BookMeta kjv = meta("BIB-ENG-KJV", "KJV", BookMeta.BookTypes.BIBLE, true);
        // Download id 77 ties this row to the resetDownloadById and findByDownloadId checks at the
        // end.
        kjv.downloadId = 77;
        assertTrue(table.saveBook(kjv));
        assertTrue(table.saveBook(meta("CRS-ENG-TSK", "TSK", BookMeta.BookTypes.CROSS_REFERENCE, true)));
        assertTrue(table.saveBook(meta("APP-MM", "MM", BookMeta.BookTypes.MIND_MAP, true)));
        assertTrue(table.saveBook(meta("BIB-ENG-ASV", "ASV", BookMeta.BookTypes.BIBLE, false)));

        List<BookMeta> bibles = table.getEnabledBooksOfType(BookMeta.BookTypes.BIBLE);
        assertEquals(1, bibles.size());
        BookMeta read = bibles.get(0);
        assertEquals(kjv.id, read.id);
        assertEquals("BIB-ENG-KJV", read.key);
        // getTitle adds the code in brackets, so "KJV title" becomes "KJV title (KJV)".
        assertEquals("KJV title (KJV)", read.getTitle());
        assertEquals("kjv", read.file);
        assertEquals(3, read.version);
        assertEquals(2, read.localVersion);
        assertNull(read.link);

        // Other books first, then cross references, then bibles; disabled ones left out.
        List<BookMeta> enabled = table.getEnabledBooks();
        // ASV is disabled, so three of the four saved metas remain.
        assertEquals(3, enabled.size());
        assertEquals("APP-MM", enabled.get(0).key);
        assertEquals("CRS-ENG-TSK", enabled.get(1).key);
        assertEquals("BIB-ENG-KJV", enabled.get(2).key);

        // A finished download puts the local version back to the remote one.
        assertTrue(table.resetDownloadById(77));
        read = table.getEnabledBooksOfType(BookMeta.BookTypes.BIBLE).get(0);
        assertEquals(0, read.downloadId);
        assertEquals(3, read.localVersion);
        assertNull(table.findByDownloadId(77));
    }

    @Test
    public void fontRowIsStoredFoundBySubsetAndDownloadCleared() {
        FontDao dao = App.getAnalytics().fontDao();
        // Subsets are stored as one comma-separated string, "latin,greek"; size and line height
        // are 0 here.
        GraceFont font = new GraceFont("open-sans", 0, 0, "-Lfont1", "en/OpenSans.ttf", "en", "latin,greek");
        font.enabled = true;
        font.downloadId = 42;
        assertTrue(dao.insertFont(font));
        GraceFont cyrillic = new GraceFont("pt-serif", 0, 0, "-Lfont2", "ru/PTSerif.ttf", "ru", "cyrillic");
        cyrillic.enabled = true;
        assertTrue(dao.insertFont(cyrillic));

        // The query has a space after its comma and still finds only open-sans; pt-serif, with
        // cyrillic alone, is left out.
        List<GraceFont> found = dao.queryEnabledBySubset("greek, latin");
        assertEquals(1, found.size());
        assertEquals("-Lfont1", found.get(0).key);
        assertEquals("Open Sans", found.get(0).getTitle());
        assertEquals("en/OpenSans.ttf", found.get(0).path);
        // Both fonts come back here, each sharing one subset with the query: open-sans through
        // latin, pt-serif through cyrillic.
        assertEquals(2, dao.queryEnabledBySubset("cyrillic,latin").size());

        assertEquals(font.id, dao.findByDownloadId(42).id);
        // clearDownloadById returns true while a row holds download 42 and false once none does,
        // as the repeat call below shows.
        assertTrue(dao.clearDownloadById(42));
        assertNull(dao.findByDownloadId(42));
        assertFalse(dao.clearDownloadById(42));
    }
}
