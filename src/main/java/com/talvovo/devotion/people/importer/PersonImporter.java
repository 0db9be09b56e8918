/*
 * Builds a SQLite database of people from saved HTML pages: an index file lists person pages, each
 * page is parsed into a PersonPage, and the pages it links to are loaded as its relations.
 * importPersons creates four tables, then LinkLoader.loadLinks hands each linked page to a
 * callback that writes the person, aliases, relations and verse rows inside one transaction per
 * person. Parsed pages are cached by link, so a person reached from several pages is parsed once
 * per run. The static sharedValues buffer and the static book-number maps are shared by all calls,
 * and ImportTask runs the import in the background while counting outcomes for progress messages.
 */
package com.talvovo.devotion.people.importer;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.talvovo.devotion.data.genealogy.Passage;
import com.talvovo.devotion.util.FileUtils;
import com.talvovo.devotion.util.NumberParser;
import com.talvovo.devotion.util.StringUtils;
import com.talvovo.devotion.ui.activities.SeederActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import timber.log.Timber;

public class PersonImporter {

    /**
     * One reusable row buffer for every insert; each insert helper clears it first so keys from
     * the previous table do not leak into the next row.
     */
    private static final ContentValues sharedValues = new ContentValues(4);

    /**
     * _id is supplied by insertPerson from the page's id rather than generated, so relation rows
     * can name a person by that id; gen holds getKind, the four count columns hold getBook,
     * getChapter, getVerse and getCount, and desc holds the title.
     */
    private static String personsTableSql = "CREATE TABLE `persons` ( " +
            "`_id` INTEGER NOT NULL PRIMARY KEY, " +
            "`gen` INTEGER, " +
            "`o_cnt` INTEGER NOT NULL, " +
            "`ov_cnt` INTEGER NOT NULL, " +
            "`to_cnt` INTEGER NOT NULL, " +
            "`tov_cnt` INTEGER NOT NULL, " +
            "`desc` TEXT" +
            ");";
    private static String aliasesTableSql = "CREATE TABLE `person_aliases` ( " +
            "`_id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
            "`person_id` INTEGER NOT NULL, " +
            "`alias` TEXT NOT NULL, " +
            "`is_name` INTEGER NOT NULL, " +
            "    FOREIGN KEY (person_id) REFERENCES persons(_id)" +
            ");";
    private static String relationsTableSql = "CREATE TABLE `person_relations` ( " +
            "`_id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
            "`person_id` INTEGER NOT NULL, " +
            "`related_id` INTEGER NOT NULL, " +
            "`r_type` INTEGER, " +
            "    FOREIGN KEY (person_id) REFERENCES persons(_id), " +
            "    FOREIGN KEY (related_id) REFERENCES persons(_id)" +
            ");";
    /**
     * s holds a verse code built in PersonPage as book * 1,000,000 + chapter * 1,000 + verse;
     * alias_id is the row id returned when that alias was inserted.
     */
    private static String versesTableSql = "CREATE TABLE `person_verses` ( " +
            "`_id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
            "`person_id` INTEGER NOT NULL, " +
            "`alias_id` INTEGER NOT NULL, " +
            "`s` INTEGERUNSIGNEDZEROFILL NOT NULL, " +
            "    FOREIGN KEY (person_id) REFERENCES persons(_id), " +
            "    FOREIGN KEY (alias_id) REFERENCES person_aliases(_id)" +
            ");";

    /**
     * Book name to number, filled by putBook from both loaders; it has 66 entries once both have
     * run, 1 to 39 and then 40 to 66.
     */
    private static final Map<String, Integer> bookNumbers = new HashMap<>(66);
    private static final SparseArray<String> oldTestamentBooks = new SparseArray<>(39);
    private static final SparseArray<String> newTestamentBooks = new SparseArray<>(27);

    /**
     * Fills the static table only while it is empty, so later calls return the same filled array
     * without repeating the puts.
     */
    private SparseArray<String> loadNewTestamentBooks() {
        if (newTestamentBooks.size() <= 0) {
            putBook(newTestamentBooks, "Matthew", 40);
            putBook(newTestamentBooks, "Mark", 41);
            putBook(newTestamentBooks, "Luke", 42);
            putBook(newTestamentBooks, "John", 43);
            putBook(newTestamentBooks, "Acts", 44);
            putBook(newTestamentBooks, "Romans", 45);
            putBook(newTestamentBooks, "1 Corinthians", 46);
            putBook(newTestamentBooks, "2 Corinthians", 47);
            putBook(newTestamentBooks, "Galatians", 48);
            putBook(newTestamentBooks, "Ephesians", 49);
            putBook(newTestamentBooks, "Philippians", 50);
            putBook(newTestamentBooks, "Colossians", 51);
            putBook(newTestamentBooks, "1 Thessalonians", 52);
            putBook(newTestamentBooks, "2 Thessalonians", 53);
            putBook(newTestamentBooks, "1 Timothy", 54);
            putBook(newTestamentBooks, "2 Timothy", 55);
            putBook(newTestamentBooks, "Titus", 56);
            putBook(newTestamentBooks, "Philemon", 57);
            putBook(newTestamentBooks, "Hebrews", 58);
            putBook(newTestamentBooks, "James", 59);
            putBook(newTestamentBooks, "1 Peter", 60);
            putBook(newTestamentBooks, "2 Peter", 61);
            putBook(newTestamentBooks, "1 John", 62);
            putBook(newTestamentBooks, "2 John", 63);
            putBook(newTestamentBooks, "3 John", 64);
            putBook(newTestamentBooks, "Jude", 65);
            putBook(newTestamentBooks, "Revelation", 66);
        }
        return newTestamentBooks;
    }

    /**
     * Writes both directions: number to name in the given array, and name to number in the shared
     * bookNumbers map, which is what page parsing reads.
     */
    private void putBook(SparseArray<String> bookList, String name, int number) {
        bookList.put(number, name);
        bookNumbers.put(name, number);
    }

    /**
     * Same lazy fill as the New Testament table, for numbers 1 to 39.
     */
    private SparseArray<String> loadOldTestamentBooks() {
        if (oldTestamentBooks.size() <= 0) {
            putBook(oldTestamentBooks, "Genesis", 1);
            putBook(oldTestamentBooks, "Exodus", 2);
            putBook(oldTestamentBooks, "Leviticus", 3);
            putBook(oldTestamentBooks, "Numbers", 4);
            putBook(oldTestamentBooks, "Deuteronomy", 5);
            putBook(oldTestamentBooks, "Joshua", 6);
            putBook(oldTestamentBooks, "Judges", 7);
            putBook(oldTestamentBooks, "Ruth", 8);
            putBook(oldTestamentBooks, "1 Samuel", 9);
            putBook(oldTestamentBooks, "2 Samuel", 10);
            putBook(oldTestamentBooks, "1 Kings", 11);
            putBook(oldTestamentBooks, "2 Kings", 12);
            putBook(oldTestamentBooks, "1 Chronicles", 13);
            putBook(oldTestamentBooks, "2 Chronicles", 14);
            putBook(oldTestamentBooks, "Ezra", 15);
            putBook(oldTestamentBooks, "Nehemiah", 16);
            putBook(oldTestamentBooks, "Esther", 17);
            putBook(oldTestamentBooks, "Job", 18);
            putBook(oldTestamentBooks, "Psalms", 19);
            putBook(oldTestamentBooks, "Proverbs", 20);
            putBook(oldTestamentBooks, "Ecclesiastes", 21);
            putBook(oldTestamentBooks, "Song of Solomon", 22);
            putBook(oldTestamentBooks, "Isaiah", 23);
            putBook(oldTestamentBooks, "Jeremiah", 24);
            putBook(oldTestamentBooks, "Lamentations", 25);
            putBook(oldTestamentBooks, "Ezekiel", 26);
            putBook(oldTestamentBooks, "Daniel", 27);
            putBook(oldTestamentBooks, "Hosea", 28);
            putBook(oldTestamentBooks, "Joel", 29);
            putBook(oldTestamentBooks, "Amos", 30);
            putBook(oldTestamentBooks, "Obadiah", 31);
            putBook(oldTestamentBooks, "Jonah", 32);
            putBook(oldTestamentBooks, "Micah", 33);
            putBook(oldTestamentBooks, "Nahum", 34);
            putBook(oldTestamentBooks, "Habakkuk", 35);
            putBook(oldTestamentBooks, "Zephaniah", 36);
            putBook(oldTestamentBooks, "Haggai", 37);
            putBook(oldTestamentBooks, "Zechariah", 38);
            putBook(oldTestamentBooks, "Malachi", 39);
        }
        return oldTestamentBooks;
    }

    /**
     * Writes one person and everything attached to it. Aliases go first because insertAlias
     * returns the row ids that replace the 0L placeholders in aliasPairs, and insertVerses reads
     * those ids as alias_id. Any exception is logged and becomes false, which makes the caller end
     * the transaction without marking it successful, so that person's partial rows are rolled
     * back.
     */
    private static boolean insertPersonGraph(SQLiteDatabase database, PersonPage base) {
        try {
            long id = insertPerson(database, base);
            if (id <= 0) { return false; }
            for (int i = 0; i < base.aliasPairs.length; i++) {
                Pair<String, Long> alias = base.aliasPairs[i];
                long aliasId = insertAlias(database, base, alias.first);
                base.aliasPairs[i] = new Pair<>(alias.first, aliasId);
            }
            // r_type codes: 3 and 4 for the single links, the list codes depend on gender (2 = female)
            insertRelation(database, base, base.father, 3);
            insertRelation(database, base, base.mother, 4);
            // The relation code for previous depends on the base person's kind, while next and
            // related use each related person's own kind. A link that loaded no page is null and
            // adds no row.
            int relationPre = base.getKind() == 2 ? 1 : 2;
            for (Passage q : base.previous) {
                insertRelation(database, base, q, relationPre);
            }
            for (Passage q : base.next) {
                insertRelation(database, base, q, q != null && q.getKind() == 2 ? 6 : 5);
            }
            for (Passage q : base.related) {
                insertRelation(database, base, q, q != null && q.getKind() == 2 ? 8 : 7);
            }
            insertVerses(database, base);
            return true;
        } catch (Exception e) { Timber.d("Insert Error: %s", base); }
        return false;
    }

    /**
     * Stores the alias with is_name taken from isNameAlias and returns the new row id; a result
     * below 1 is turned into an exception so insertPersonGraph stops for this person.
     */
    private static long insertAlias(SQLiteDatabase database, Passage base, String alias) throws Exception {
        sharedValues.clear();
        sharedValues.put("person_id", base.id);
        sharedValues.put("alias", alias);
        sharedValues.put("is_name", PersonPage.isNameAlias(alias));
        long i = database.insertOrThrow("person_aliases", null, sharedValues);
        if (i < 1) { throw new Exception("Failed inserting Alias: " + alias + " for person: " + base); }
        return i;
    }

    /**
     * Returns the new row id; since _id is an INTEGER PRIMARY KEY it is the row id itself, so a
     * successful insert returns p.id.
     */
    private static long insertPerson(SQLiteDatabase database, Passage p) throws Exception {
        sharedValues.clear();
        sharedValues.put("_id", p.id);
        // getKind must run before title is read below: it may strip a leading Female word from
        // title, so reading title first would store the unstripped text. Each count getter
        // triggers parseCounts on its first use.
        sharedValues.put("gen", p.getKind());
        sharedValues.put("o_cnt", p.getBook());
        sharedValues.put("ov_cnt", p.getChapter());
        sharedValues.put("to_cnt", p.getVerse());
        sharedValues.put("tov_cnt", p.getCount());
        sharedValues.put("desc", p.title);
        long i = database.insertOrThrow("persons", null, sharedValues);
        if (i < 1) { throw new Exception("Failed inserting person: " + p); }
        return i;
    }

    /**
     * A null related person, from a link that was empty, missing or failed to parse, is skipped
     * without failing the person.
     */
    private static void insertRelation(SQLiteDatabase database, Passage base, Passage rel, int type) throws Exception {
        if (rel == null) { return; }
        sharedValues.clear();
        sharedValues.put("person_id", base.id);
        sharedValues.put("related_id", rel.id);
        sharedValues.put("r_type", type);
        long i = database.insertOrThrow("person_relations", null, sharedValues);
        if (i < 1) { throw new Exception("Failed inserting relation: " + rel + " for person: " + base); }
    }

    /**
     * person_id is set once outside the loops, while alias_id and s are overwritten for every row
     * because put replaces existing keys. Example: alias A with row id 7 and verses 43003016 and
     * 43003017 gives two rows, both with alias_id 7.
     */
    private static void insertVerses(SQLiteDatabase database, PersonPage base) throws Exception {
        sharedValues.clear();
        sharedValues.put("person_id", base.id);
        for (Pair<String, Long> a : base.aliasPairs) {
            for (Integer v : base.versesByAlias.get(a.first)) {
                sharedValues.put("alias_id", a.second);
                sharedValues.put("s", v);
                long i = database.insertOrThrow("person_verses", null, sharedValues);
                if (i < 1) { throw new Exception("Failed inserting verse: " + v + " for person: " + base); }
            }
        }
    }

    /**
     * Receives each page after its relations are set; loadLinks ignores the returned value.
     */
    private interface EntryCallback {
        boolean accept(PersonPage page);
    }

    /**
     * Creates the schema in output and streams every indexed person into it. Each person gets its
     * own transaction, so one bad page drops only that person. Outcome slot 0 counts attempts, 1
     * successes and 3 failures. The CREATE TABLE statements have no IF NOT EXISTS, so output must
     * be a fresh database; an exception from them or from loading is logged and yields false, and
     * the database is closed either way.
     */
    public static boolean importPersons(File rootPath, File output, ImportTask callback) {
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(output, null);
        try {
            database.execSQL(personsTableSql);
            database.execSQL(aliasesTableSql);
            database.execSQL(relationsTableSql);
            database.execSQL(versesTableSql);
            // The lambda is the EntryCallback; the callback parameter here is the ImportTask, used
            // only for counting.
            return LinkLoader.loadLinks(rootPath, page -> {
                callback.countOutcome(0);
                // endTransaction commits only if setTransactionSuccessful ran after
                // beginTransaction; otherwise the person's rows are rolled back.
                database.beginTransaction();
                boolean success = insertPersonGraph(database, page);
                if (success) {
                    callback.countOutcome(1);
                    database.setTransactionSuccessful();
                } else { callback.countOutcome(3); }
                database.endTransaction();
                return success;
            });
        } catch (Exception e) { Timber.e(e); } finally { database.close(); }
        return false;
    }

    /**
     * Fills both book tables on the first call; the returned map is the shared static one.
     */
    public Map<String, Integer> getBookNumbers() {
        if (bookNumbers.size() <= 0) {
            loadOldTestamentBooks(); //loading book numbers
            loadNewTestamentBooks(); //loading book numbers
        }
        return bookNumbers;
    }

    private static class LinkLoader {

        /**
         * Returns the cached page for link, or parses rootPath plus the link's last path segment
         * and caches the result. Empty links, missing files and pages whose constructor throws
         * give null and are not cached, so the same missing link is checked again each time it
         * appears.
         */
        private static PersonPage loadPerson(Map<String, PersonPage> processed, String link, File rootPath, Map<String, Integer> bookNumbers)
        {
            if (TextUtils.isEmpty(link)) { return null; }
            PersonPage relation = processed.get(link);
            if (relation == null) {
                String segment = Uri.parse(link).getLastPathSegment();
                File relationHtml = new File(rootPath, segment);
                if (!relationHtml.exists()) {
                    Timber.d("NotFound:%s", link);
                    return null;
                }
                try {
                    relation = new PersonPage(relationHtml, bookNumbers);
                    processed.put(link, relation);
                } catch (Exception e) { Timber.e(e); return null; }
            }
            return relation;
        }

        /**
         * Keeps one entry per link, including null for links that did not load, so the result
         * lines up with the link list; insertRelation skips the nulls.
         */
        private static List<Passage> loadPersons(Map<String, PersonPage> processed, List<String> links, File rootPath, Map<String, Integer> bookNumbers)
        {
            List<Passage> loaded = new ArrayList<>();
            for (String l : links) {
                loaded.add(loadPerson(processed, l, rootPath, bookNumbers));
            }
            return loaded;
        }

        /**
         * Reads one link per line from rootPath/indexes/links and resolves every page, base and
         * related alike, under rootPath/meta, sharing one cache for the whole run. Bases that fail
         * to load are logged and skipped. It returns true once the index is exhausted; an
         * exception thrown here propagates to importPersons.
         */
        public static boolean loadLinks(File rootPath, EntryCallback callback)
        {
            PersonImporter importer = new PersonImporter();
            Map<String, Integer> bookNumbers = importer.getBookNumbers();
            Map<String, PersonPage> processed = new HashMap<>();
            File indexPath = new File(rootPath, "indexes");
            File metaPath = new File(rootPath, "meta");
            for (String link: FileUtils.readLines(new File(indexPath, "links"))) {
                Timber.d("Parsing: %s", link);
                PersonPage base = loadPerson(processed, link, metaPath, bookNumbers);
                if (base != null) {
                    // The arguments are passed in this order: start link to father, end link to
                    // mother, parent links to previous, child links to next, and sibling links to
                    // related.
                    base.setRelations(loadPerson(processed, base.getStartLink(), metaPath, bookNumbers),
                            loadPerson(processed, base.getEndLink(), metaPath, bookNumbers),
                            loadPersons(processed, base.getParentLinks(), metaPath, bookNumbers),
                            loadPersons(processed, base.getChildLinks(), metaPath, bookNumbers),
                            loadPersons(processed, base.getSiblingLinks(), metaPath, bookNumbers));
                    callback.accept(base);
                } else {
                    Timber.d("Link Missing: %s", link);
                }
            }
            return true;
        }

    }

    /**
     * Parses one saved person page. The constructor fills aliases, links, title and per-alias
     * verse lists; the counts are parsed lazily from the collected rowdivide text, and the kind is
     * derived on the first getKind call.
     */
    private static class PersonPage extends Passage {

        /**
         * Verse codes per alias, with a list created for each alias before any verse is read, so
         * insertVerses finds a list for every entry in aliasPairs.
         */
        final Map<String, ArrayList<Integer>> versesByAlias = new HashMap<>();
        /**
         * Alias text paired with its database row id; ids stay 0 until insertPersonGraph replaces
         * them.
         */
        Pair<String, Long>[] aliasPairs;
        private String startLink;
        private String endLink;

        private final List<String> parentLinks = new ArrayList<>();
        private final List<String> childLinks = new ArrayList<>();
        private final List<String> siblingLinks = new ArrayList<>();

        /**
         * Text of every rowdivide cell, one per line, kept for parseCounts.
         */
        private StringBuilder rowDivideText = new StringBuilder();

        List<String> getSiblingLinks() { return siblingLinks; }

        String getStartLink() { return startLink; }

        String getEndLink() { return endLink; }

        List<String> getChildLinks() { return childLinks; }

        List<String> getParentLinks() { return parentLinks; }

        PersonPage(File file, Map<String, Integer> namesMap) {
            // The number between the last underscore and the last dot of the file name goes to the
            // Passage constructor; a name without that pattern throws here, before the try, and
            // loadPerson turns that into null.
            super(parseBookNumber(file));
            try {
                String plainText = FileUtils.readFileText(file);
                // Nested tables inside the second table under body > div; by position they hold
                // the overview (0), parent links (1), child links (2), sibling links (3) and the
                // verse listing (4).
                Elements tableSet = Jsoup.parse(plainText).select("body > div > table:eq(1) table");
                Elements overview = tableSet.get(0).select("td");
                // The fourth overview cell's first link holds the names joined by " - ", so text
                // "A - B" gives aliases A and B.
                String[] aliases = overview.get(3).select("a").first().text().trim().split(" - ");
                aliasPairs = new Pair[aliases.length];
                for (int x = 0; x< aliases.length; x++) {
                    String a = aliases[x].trim();
                    versesByAlias.put(a, new ArrayList<>());
                    aliasPairs[x] = new Pair<>(a, 0L);
                }
                Elements links = overview.get(4).select("a");
                // The first two links in the fifth overview cell become startLink and endLink,
                // which loadLinks resolves as father and mother.
                startLink = parseHref(links.get(0));
                endLink = parseHref(links.get(1));
                // result unused
                overview.get(5).select("a").first().text();
                title = overview.get(6).text();
                readLinks(tableSet.get(1).select("td:eq(0) a"), parentLinks);
                readLinks(tableSet.get(2).select("td:eq(0) a"), childLinks);
                readLinks(tableSet.get(3).select("td:eq(0) a"), siblingLinks);
                Elements allVerses = tableSet.get(4).select("td");
                String chapter = "";
                ArrayList<Integer> verses = null;
                int book = 0;
                // Each cell is classified by the first marker it has, in this priority: class
                // rowdivide, then colspan (alias heading), then valign (book name), then width
                // (chapter:verse links). The current alias list and book carry over from earlier
                // cells, so the order of cells in the page matters.
                for (Element cell : allVerses) {
                    boolean isBookDivide = false;
                    boolean isBook = false;
                    boolean isChapter = false;
                    boolean isDivide = cell.className().equals("rowdivide");
                    if (!isDivide) {
                        isBookDivide = !TextUtils.isEmpty(cell.attr("colspan"));
                        if (!isBookDivide) {
                            isBook = !TextUtils.isEmpty(cell.attr("valign"));
                            if (!isBook) {
                                isChapter = !TextUtils.isEmpty(cell.attr("width"));
                            }
                        }
                    }
                    if (isDivide) {
                        rowDivideText.append(cell.text()).append("\n");
                        continue;
                    } else if (isBookDivide) {
                        // The heading's first word picks the alias list, and an unknown word falls
                        // back to the first alias. Chapter and book are reset, so verse cells need
                        // a book cell after the heading.
                        String alias = cell.text().split(" ")[0].trim();
                        verses = versesByAlias.get(alias);
                        if (verses == null) {
                            verses = versesByAlias.get(aliasPairs[0].first);
                            Timber.d("Defaulting: %s(%s)", file.getName(), alias);
                        }
                        chapter = "";
                        book = 0;
                    } else if (isBook) {
                        try {
                            chapter = cell.text().trim();
                            // An unknown book name makes unboxing the null map value throw, which
                            // is logged; book then keeps its previous value, and only a 0 there
                            // throws out to the outer catch.
                            book = namesMap.get(chapter);
                        } catch (Exception e) { Timber.e(e); }
                        if (book == 0) { throw new IllegalArgumentException("book == 0"); }
                    } else if (isChapter) {
                        Elements verseLinks = cell.select("a");
                        for (Element a : verseLinks) {
                            // Each link reads like 3:16; a zero chapter or verse is logged and not
                            // stored.
                            String[] strings = a.text().trim().split(":");
                            int c = NumberParser.parseInt(strings[0].trim());
                            int v = NumberParser.parseInt(strings[1].trim());
                            if (c != 0 && v != 0) {
                                // Example: John (43) 3:16 gives 43 * 1,000,000 + 3 * 1,000 + 16 =
                                // 43003016.
                                verses.add(book * 0x0F4240 + c * 0x03E8 + v);
                            } else { Timber.d("Spipped: %s(%s %d:%d)", file.getName(), chapter, c, v); }
                        }
                    } else {
                        Timber.d("Oops!");
                    }
                }
            } catch (Exception e) {
                // A parse failure keeps what was read so far but clears title and links. If it
                // failed before aliases were set, a single alias is made from the file name up to
                // its last underscore, formatted by StringUtils.formatName, with an empty verse
                // list so insertVerses still has a list to read.
                if (aliasPairs == null) {
                    String name = file.getName();
                    name = name.substring(0, name.lastIndexOf("_"));
                    aliasPairs = new Pair[1];
                    name = StringUtils.formatName(name);
                    aliasPairs[0] = new Pair<>(name, 0L);
                    versesByAlias.put(name, new ArrayList<>());
                }
                title = "";
                startLink = "";
                endLink = "";
            }
        }

        /**
         * Hrefs not ending in .htm are kept as empty strings rather than dropped, so each one
         * later becomes a null entry instead of shifting positions.
         */
        private void readLinks(Elements links, List<String> target) {
            for (Element l : links) {
                String s = l.attr("href");
                target.add(s.endsWith(".htm") ? s : "");
            }
        }

        private static int parseBookNumber(File file) {
            String name = file.getName();
            name = name.substring(name.lastIndexOf("_")+1, name.lastIndexOf("."));
            return Integer.parseInt(name);
        }

        private String parseHref(Element a) {
            String s = a.attr("href");
            return s.endsWith(".htm") ? s : "";
        }

        /**
         * Parses only while all four counts are still zero, reading words from the end of
         * rowDivideText: count is the second-to-last word, verse the word before the last
         * occurances, chapter the word before the last verse, book the first word. Text "1 x 2
         * verse 3 occurances 4 y" plus a newline gives book 1, chapter 2, verse 3, count 4. Any
         * failure is swallowed, keeping whichever fields were set before it.
         */
        private void parseCounts() {
            if (book > 0 || chapter > 0 | verse > 0 || count > 0) { return; }
            try {
                String n = rowDivideText.substring(0, rowDivideText.lastIndexOf(" "));
                count = NumberParser.parseInt(n.substring(n.lastIndexOf(" ")).trim());
                n = n.substring(0, n.lastIndexOf("occurances")-1);
                verse = NumberParser.parseInt(n.substring(n.lastIndexOf(" ")).trim());
                n = n.substring(0, n.lastIndexOf("verse")-1);
                chapter = NumberParser.parseInt(n.substring(n.lastIndexOf(" ")).trim());
                n = n.substring(0, n.indexOf(" "));
                book = NumberParser.parseInt(n.trim());
            } catch (Exception ignore) {}
        }

        /**
         * Returns 0 for descriptive aliases containing " of ", " in " or "woman", such as "woman
         * of Samaria", and 1 otherwise, such as "Abel"; the test is case-sensitive.
         */
        static int isNameAlias(String alias) {
            return (alias.contains(" of ") || alias.contains(" in ") || alias.contains("woman")) ? 0 : 1;
        }

        /**
         * A kind already set is returned as is. Otherwise a few first aliases are fixed by name,
         * an empty title leaves other names unchanged, a title starting with Female gives 2 and
         * loses its first word ("Female prophetess" becomes "prophetess"), and any other title
         * gives 1.
         */
        @Override
        public int getKind() {
            if (kind >= 0) { return kind; }
            String p = aliasPairs[0].first.toLowerCase();
            if (p.equals("ebedmelech")) { kind = 3; }
            else if (TextUtils.isEmpty(title)) {
                if (p.equals("baladan") || p.equals("peulthai") || p.equals("hanan") || p.equals("malchiah")
                        || p.equals("cyrenius") || p.equals("enan")) {
                    kind = 1;
                } else if (p.equals("salome") || p.equals("zipporah")) { kind = 2; }
            } else {
                if (title.startsWith("Female")) {
                    kind = 2;
                    title = title.substring(title.indexOf(' ')).trim();
                } else { kind = 1; }
            }
            return kind;
        }

        @Override
        public int getBook() { parseCounts(); return book; }

        @Override
        public int getChapter() { parseCounts(); return chapter; }

        @Override
        public int getVerse() { parseCounts(); return verse; }

        @Override
        public int getCount() { parseCounts(); return count; }

        /**
         * Formats as first alias, underscore, id, such as Abel_12, as used in the insert log and
         * exception messages.
         */
        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "%s_%d", aliasPairs[0].first, id);
        }

        /**
         * Adds to the lists inherited from Passage; null entries from unresolved links are kept
         * and skipped at insert time.
         */
        public void setRelations(Passage father, Passage mother,
                                 List<Passage> previous, List<Passage> next, List<Passage> related) {
            this.father = father;
            this.mother = mother;
            this.previous.addAll(previous);
            this.next.addAll(next);
            this.related.addAll(related);
        }
    }

    /**
     * Runs importPersons in the background and reports counts to a SeederActivity held through a
     * WeakReference, so the task does not keep a finished activity alive.
     */
    public static class ImportTask extends AsyncTask<Void, Integer, Boolean> {

        final WeakReference<SeederActivity> activityRef;
        /**
         * Four counters indexed by outcome code; this same array is passed to publishProgress.
         */
        final Integer[] outcomeCounts;
        private long lastPublishMillis;

        public ImportTask(SeederActivity activity) {
            this.activityRef = new WeakReference<>(activity);
            outcomeCounts = new Integer[4];
            Arrays.fill(outcomeCounts, 0);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Reads pages from dailyVerse/mind_maps/people/html under Downloads and writes a new
            // database named by the current time, so each run starts from an empty file and the
            // CREATE TABLE statements do not collide.
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File htmlInput = new File(downloadDir, "/dailyVerse/mind_maps/people/html/");
            File output = new File(downloadDir, "/dailyVerse/mind_maps/people/" + System.currentTimeMillis() + ".db");
            return importPersons(htmlInput, output, this);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Prints the same four counters as the progress message under other labels, and clears
            // macroTask when the activity is still around.
            SeederActivity activity = activityRef.get();
            @SuppressWarnings("all")
            String msg = String.format(Locale.ENGLISH,
                    "Tot(%d) Ins(%d) Invalid(%d) Dup(%d) %s",
                    outcomeCounts[0], outcomeCounts[1], outcomeCounts[2], outcomeCounts[3], success ? "Success" : "Failed");
            Timber.d(msg);
            if (activity != null) {
                activity.setStatus(msg);
                activity.macroTask = null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... outcomeCounts) {
            SeederActivity activity = activityRef.get();
            String msg = String.format(Locale.ENGLISH,
                    "Tot(%d) Good(%d) Bad(%d) Error(%d)",
                    outcomeCounts[0], outcomeCounts[1], outcomeCounts[2], outcomeCounts[3]);
            Timber.d(msg);
            if (activity != null) {
                activity.setStatus(msg);
            }
        }

        /**
         * Called from the import loop on the background thread. lastPublishMillis starts at 0, so
         * the first call publishes, and after that only calls more than a second after the last
         * publish do; counts made in between show up in the next message or the final one.
         */
        void countOutcome(int outcome) {
            //outcomeCounts[0] is used for total loop count.
            outcomeCounts[outcome]++;
            //Progress is published at most once per second.
            long current = System.currentTimeMillis();
            if (current - lastPublishMillis > 1_000) {
                publishProgress(outcomeCounts);
                lastPublishMillis = current;
            }
        }
    }
}
