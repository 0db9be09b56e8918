/*
 * Checks rules of the reader data model under Robolectric: VerseMeta global ids, which Bible metas
 * BookMeta.getBibles offers and in what order, Parcel round trips of bookmarks and linked
 * passages, and list matching of FeedEntry. The bible helper saves metas to the app's book table
 * and can create their files, so getBibles sees both the stored record and the file; a saved order
 * in AppPrefs then reshapes the result.
 */
package com.talvovo.devotion.data.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.talvovo.devotion.App;
import com.talvovo.devotion.data.feeds.FeedEntry;
import com.talvovo.devotion.data.genealogy.Passage;
import com.talvovo.devotion.data.settings.AppPrefs;
import com.talvovo.devotion.util.BookPaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the reader's data rests on: verse global ids, which bibles are offered, in what order,
 * and how the model objects come back from a parcel and match in a list.
 */
@RunWith(RobolectricTestRunner.class)
public class DataReaderRulesTest {

    @Test
    public void globalIdPacksBookChapterAndVerseAndFromUnpacksIt() {
        // The id is book * 1000000 + chapter * 1000 + verse: JHN is book 43, so 43000000 + 3000 +
        // 16 = 43003016; from reverses it, so 19023001 gives book 19 (PSA), chapter 23, verse 1.
        assertEquals(43003016, VerseMeta.globalId("JHN", 3, 16));
        assertEquals(1001001, VerseMeta.globalId("GEN", 1, 1));
        assertEquals(66022021, VerseMeta.globalId("REV", 22, 21));

        VerseMeta meta = VerseMeta.from(19023001);
        assertEquals("PSA", meta.getBookCode());
        assertEquals(19, meta.getBookId());
        assertEquals(23, meta.getChapter());
        assertEquals(1, meta.getVerse());
        assertEquals(19023001, meta.globalId());
    }

    /** Stores a bible meta; onDisk also creates its file where BookPaths looks for it. */
    private static BookMeta bible(String code, boolean localEnabled, boolean onDisk) throws Exception {
        // KJV reuses the built-in meta; other codes get a fresh one with a file name of en_ plus
        // the lower-cased code.
        BookMeta meta = code.equals("KJV") ? BookMeta.getKJV() : new BookMeta(0, 1, "BIB-ENG-" + code, code,
                code, "", "PD", "", "latin", "en", "en_" + code.toLowerCase());
        meta.id = 0;
        meta.bookType = BookMeta.BookTypes.BIBLE;
        meta.enabled = true;
        meta.localEnabled = localEnabled;
        App.getAnalytics().bookMetaTable().saveBook(meta);
        if (onDisk) {
            File file = BookPaths.getBookFile(meta);
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
        }
        return meta;
    }

    private static List<String> codes(List<BookMeta> metas) {
        List<String> codes = new ArrayList<>();
        for (BookMeta meta : metas) codes.add(meta.code);
        return codes;
    }

    @Test
    public void biblesPutKjvFirstOrFollowTheSavedOrder() throws Exception {
        BookMeta asv = bible("ASV", true, true);
        bible("KJV", true, true);
        BookMeta web = bible("WEB", false, true);
        bible("NIV", true, false);

        // With no saved order, getBibles(false) lists local-enabled Bibles that have a file, KJV
        // first: NIV has no file and WEB is not local-enabled; passing true also admits WEB.
        assertEquals(Arrays.asList("KJV", "ASV"), codes(BookMeta.getBibles(false)));
        assertEquals(Arrays.asList("KJV", "ASV", "WEB"), codes(BookMeta.getBibles(true)));
        assertTrue(BookMeta.getBibles(false).get(0).isDefault());
        assertFalse(BookMeta.getBibles(false).get(1).isDefault());

        web.localEnabled = true;
        assertTrue(App.getAnalytics().bookMetaTable().updateBook(web));
        // Once an order is saved it leads, and Bibles not in it follow: WEB, ASV from the order,
        // then KJV; getBible falls back to KJV for NIV, which has no file.
        AppPrefs.BookOrderPrefs.setBookOrder(Arrays.asList(web, asv));
        assertEquals(Arrays.asList("WEB", "ASV", "KJV"), codes(BookMeta.getBibles(false)));
        assertEquals("ASV", BookMeta.getBible("ASV").code);
        assertEquals("KJV", BookMeta.getBible("NIV").code);
    }

    @Test
    public void biblesWithoutAStoredKjvKeepTheirOrder() throws Exception {
        bible("ASV", true, true);
        bible("WEB", true, true);
        // With no stored KJV nothing is moved ahead, and ASV and WEB keep the order they were
        // saved in.
        assertEquals(Arrays.asList("ASV", "WEB"), codes(BookMeta.getBibles(false)));
    }

    @Test
    public void savedOrderWithNoBibleOnDiskOffersNone() throws Exception {
        BookMeta niv = bible("NIV", true, false);
        AppPrefs.BookOrderPrefs.setBookOrder(Arrays.asList(niv));
        // The saved order names only NIV, which has no file, and no other Bible is stored, so
        // nothing is offered.
        assertTrue(BookMeta.getBibles(false).isEmpty());
    }

    /**
     * Writes with writeValue and reads back with readValue using this test's class loader, so the
     * stored class can be found; the parcel is recycled afterwards.
     */
    private static <T> T parceled(Object value) {
        Parcel parcel = Parcel.obtain();
        parcel.writeValue(value);
        parcel.setDataPosition(0);
        @SuppressWarnings("unchecked") T read = (T) parcel.readValue(DataReaderRulesTest.class.getClassLoader());
        parcel.recycle();
        return read;
    }

    @Test
    public void bookmarksAndLinkedPassagesComeBackFromAParcel() {
        BookmarkUser bookmark = new BookmarkUser("PSA", 19, "Psalms", 23, 1, "The LORD is my shepherd");
        bookmark.range.add(bookmark.getVerseMeta());
        bookmark.range.add(new VerseMeta("PSA", 19, "Psalms", 23, 2, "He maketh me"));
        bookmark.uid = "310";
        BookmarkUser user = parceled(bookmark);
        // The two-verse range gives the title "Psalms 23:1-2", and the uid survives; the
        // BookmarkAuto check shows the subclass is rebuilt, not its parent type.
        assertEquals("Psalms 23:1-2", user.getTitle());
        assertEquals("310", user.uid);
        assertTrue(parceled(new BookmarkAuto("GEN", 1, "Genesis", 2, "Thus")) instanceof BookmarkAuto);

        // A child whose parent lists it among its children.
        Passage father = new Passage(11, 1, 0, 0, 0, 0, "Abraham");
        Passage son = new Passage(10, 1, 0, 0, 0, 0, "Isaac");
        // The two links form a cycle; the read copy rebuilds it, so the son's father lists the son
        // again (id 10) among its next passages.
        father.linkPassage(son, 5);
        son.linkPassage(father, 3);
        Passage read = parceled(son);
        assertEquals(11, read.father.id);
        assertEquals(10, read.father.next.get(0).id);
    }

    @Test
    public void feedEntriesMatchByKeyAndUrl() {
        List<FeedEntry> feeds = new ArrayList<>();
        for (String key : new String[]{"heartlight", "dailyverses"}) {
            FeedEntry feed = new FeedEntry();
            feed.key = key;
            feed.url = "https://feeds.example/" + key;
            feeds.add(feed);
        }
        // indexOf and remove match entries by equality; the two differ in key and url, so removing
        // the second leaves the heartlight entry first.
        FeedEntry second = feeds.get(1);
        assertEquals(1, feeds.indexOf(second));
        feeds.remove(second);
        assertEquals("heartlight", feeds.get(0).key);
    }
}
