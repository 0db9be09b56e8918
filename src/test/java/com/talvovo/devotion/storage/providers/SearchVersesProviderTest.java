/*
 * Runs verse searches through the content provider, using the URI CaseMode.buildSearchUri builds,
 * after installing the KJV in @Before. Each result row is turned into a reference such as "1CO
 * 13:4". The tests fix expected counts and lists for each option: all or any word, contains or
 * whole word, case, and a range of testament or book, plus a second Bible chosen by its version
 * code. A query that CaseMode.isQueryValid rejects gives no cursor, which search returns as null.
 */
package com.talvovo.devotion.storage.providers;

import com.talvovo.devotion.MainTestHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;

import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.data.reader.Verse;
import com.talvovo.devotion.database.VerseDao;
import com.talvovo.devotion.storage.providers.VersesProvider.CaseMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Verse search over the bundled KJV through the provider the search screen loads.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchVersesProviderTest {
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        MainTestHost.installBible();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * The options go into the URI in order: caseMode 1 is case-sensitive, match 1 whole words,
     * operator 1 any word, and range is ALL, OLD, NEW or a book code. Returns null when the
     * provider gives no cursor, else the references in cursor order.
     */
    private List<String> search(String query, String version, int caseMode, int match, int operator, String range) {
        Cursor cursor = resolver.query(CaseMode.buildSearchUri(query, version, caseMode, match, operator, range),
                null, null, null, null);
        if (cursor == null) {
            return null;
        }
        List<String> refs = new ArrayList<>();
        while (cursor.moveToNext()) {
            Verse verse = VerseDao.verseFromCursor(cursor);
            refs.add(verse.getBookCode() + " " + verse.getChapter() + ":" + verse.getVerse());
        }
        cursor.close();
        return refs;
    }

    /**
     * Shorthand that searches the KJV.
     */
    private List<String> search(String query, int caseMode, int match, int operator, String range) {
        return search(query, "KJV", caseMode, match, operator, range);
    }

    @Test
    public void wordSearchReturnsTheVersesHoldingIt() {
        assertEquals(24, search("charity", 0, 0, 0, "ALL").size());
        assertEquals(Arrays.asList("1CO 8:1", "1CO 13:1", "1CO 13:2", "1CO 13:3", "1CO 13:4", "1CO 13:8",
                "1CO 13:13", "1CO 14:1", "1CO 16:14"), search("charity", 0, 0, 0, "1CO"));
    }

    @Test
    public void optionsChangeTheResultAsNamed() {
        // all words / any word
        assertEquals(Arrays.asList("GEN 1:4", "GEN 1:5", "GEN 1:18"), search("light darkness", 0, 0, 0, "GEN"));
        // Operator 0 needs every word, which three Genesis verses meet for light and darkness;
        // operator 1 finds 15 holding either.
        assertEquals(15, search("light darkness", 0, 0, 1, "GEN").size());
        // contains / whole words
        assertEquals(3, search("believe", 0, 0, 0, "GAL").size());
        // Match 0 finds believe inside longer words, three in Galatians; match 1 keeps only the
        // whole word, at 3:22.
        assertEquals(Arrays.asList("GAL 3:22"), search("believe", 0, 1, 0, "GAL"));
        // case
        assertEquals(16, search("lord", 0, 0, 0, "RUT").size());
        // Case-sensitive lower-case lord leaves one verse of the 16 case-blind hits, and
        // whole-word upper-case LORD gives 15.
        assertEquals(Arrays.asList("RUT 2:13"), search("lord", 1, 0, 0, "RUT"));
        assertEquals(15, search("LORD", 1, 1, 0, "RUT").size());
        // words are text, not patterns or SQL
        assertEquals(new ArrayList<String>(), search("_od", 0, 0, 1, "ALL"));
        assertEquals(Arrays.asList("JHN 3:25", "ACT 19:3"), search("John's", 0, 0, 0, "ALL"));
    }

    @Test
    public void rangeLimitsToATestamentOrBook() {
        // OLD 553 plus NEW 83 gives the ALL count of 636.
        assertEquals(636, search("water", 0, 0, 0, "ALL").size());
        assertEquals(83, search("water", 0, 0, 0, "NEW").size());
        assertEquals(553, search("water", 0, 0, 0, "OLD").size());
        assertEquals(Arrays.asList("JUD 1:12"), search("water", 0, 0, 0, "JUD"));
    }

    @Test
    public void versionChoiceSearchesThatBible() throws Exception {
        BookMeta other = SearchTestBibles.installSecondBible();
        // Welt occurs only in the second Bible: its code finds John 3:16 and KJV finds nothing.
        assertEquals(Arrays.asList("JHN 3:16"), search("Welt", other.code, 0, 1, 0, "ALL"));
        assertEquals(new ArrayList<String>(), search("Welt", "KJV", 0, 1, 0, "ALL"));
    }

    @Test
    public void emptyOrInvalidQueryRunsNoSearch() {
        // An empty query and one of only spaces and punctuation are rejected; a word with spaces
        // around it is accepted.
        assertFalse(CaseMode.isQueryValid(""));
        assertFalse(CaseMode.isQueryValid("  ( ."));
        assertTrue(CaseMode.isQueryValid(" light "));
        // Both rejected queries get no cursor, so search returns null rather than an empty list.
        assertNull(search("", 0, 0, 0, "ALL"));
        assertNull(search("( ?", 0, 0, 1, "ALL"));
    }
}
