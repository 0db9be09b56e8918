/*
 * Keeps book metadata in a local SQLite table and brings it in line with the "bookMetas" node of
 * the Firebase Realtime Database. readBookMeta and toValues map a BookMeta to and from a row, and
 * readFirstBook and readBookList read a cursor and close it in every case. syncFromCloud reads the
 * remote records once, then mergeRemoteBooks filters them by selection qualifier and installed
 * language and updates, inserts or deletes local rows by key while keeping each row's download
 * state. getEnabledBooks orders the enabled rows into three key groups. createTable builds the
 * schema, and addSubsetColumn adds the subset column to a table that lacks it.
 */
package com.talvovo.devotion.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.talvovo.devotion.App;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import timber.log.Timber;

public class BookMetaTable extends BaseDao {
    /**
     * These short names are the stored column names, so renaming one needs a schema change such as
     * addSubsetColumn.
     */
    private static final String TABLE_NAME = "book_metas";

    private static final String ID = "_id";
    private static final String DOWNLOAD_ID = "dl";
    private static final String KEY = "k";
    private static final String REMOTE_VERSION = "rv";
    private static final String LOCAL_VERSION = "lv";
    private static final String REMOTE_ENABLED = "re";
    private static final String LOCAL_ENABLED = "le";
    private static final String BOOK_TYPE = "bt";
    private static final String TITLE = "t";
    private static final String CODE = "c";
    private static final String DESCRIPTION = "d";
    private static final String COPYRIGHTS = "cr";
    private static final String LINKS = "lnk";
    private static final String FILE_SUBSET = "fss";
    private static final String LANGUAGE = "l";
    private static final String FILE = "f";

    BookMetaTable(DatabaseManager manager) {
        super(manager, TABLE_NAME);
    }

    /**
     * getColumnIndex gives -1 for a missing column and the getter then throws; the two cursor
     * readers catch this. The enabled flags are true only when the stored int is 1.
     */
    private static BookMeta readBookMeta(Cursor cursor) {
        BookMeta book = new BookMeta();
        book.id = cursor.getLong(cursor.getColumnIndex(ID));
        book.downloadId = cursor.getLong(cursor.getColumnIndex(DOWNLOAD_ID));
        book.key = cursor.getString(cursor.getColumnIndex(KEY));
        book.version = cursor.getInt(cursor.getColumnIndex(REMOTE_VERSION));
        book.localVersion = cursor.getInt(cursor.getColumnIndex(LOCAL_VERSION));
        book.enabled = cursor.getInt(cursor.getColumnIndex(REMOTE_ENABLED)) == 1;
        book.localEnabled = cursor.getInt(cursor.getColumnIndex(LOCAL_ENABLED)) == 1;
        book.bookType = cursor.getString(cursor.getColumnIndex(BOOK_TYPE));
        book.title = cursor.getString(cursor.getColumnIndex(TITLE));
        book.code = cursor.getString(cursor.getColumnIndex(CODE));
        book.description = cursor.getString(cursor.getColumnIndex(DESCRIPTION));
        book.copyrights = cursor.getString(cursor.getColumnIndex(COPYRIGHTS));
        book.link = cursor.getString(cursor.getColumnIndex(LINKS));
        book.subset = cursor.getString(cursor.getColumnIndex(FILE_SUBSET));
        book.language = cursor.getString(cursor.getColumnIndex(LANGUAGE));
        book.file = cursor.getString(cursor.getColumnIndex(FILE));
        return book;
    }

    private static ContentValues toValues(BookMeta book) {
        ContentValues values = new ContentValues(13);
        // Leaving _id out when the id is 0 or less lets the autoincrement key assign it, and
        // saveBook copies that new id back.
        if (book.id > 0) {
            values.put(ID, book.id);
        }
        values.put(DOWNLOAD_ID, book.downloadId);
        values.put(KEY, book.key);
        values.put(REMOTE_VERSION, book.version);
        values.put(LOCAL_VERSION, book.localVersion);
        values.put(REMOTE_ENABLED, book.enabled ? 1 : 0);
        values.put(LOCAL_ENABLED, book.localEnabled ? 1 : 0);
        values.put(BOOK_TYPE, book.bookType);
        values.put(TITLE, book.title);
        values.put(CODE, book.code);
        values.put(DESCRIPTION, book.description);
        values.put(COPYRIGHTS, book.copyrights);
        values.put(LINKS, book.link);
        values.put(FILE_SUBSET, book.subset);
        values.put(LANGUAGE, book.language);
        values.put(FILE, book.file);
        return values;
    }

    static void createTable(SQLiteDatabase db) {
        db.execSQL(buildCreateSql());
    }

    /**
     * The column is added without the NOT NULL constraint that buildCreateSql gives it, so on
     * upgraded tables it accepts null.
     */
    static void addSubsetColumn(SQLiteDatabase db) {
        String sql = String.format(Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s %s", TABLE_NAME,
                FILE_SUBSET, h.c.c.a.ColumnType.TEXT);
        db.execSQL(sql);
    }

    /**
     * Only code, description and link may be null; a null in any other text column breaks the NOT
     * NULL constraint when the row is written.
     */
    private static String buildCreateSql() {
        final h.c.c.a.Column id = new h.c.c.a.Column(ID, h.c.c.a.ColumnType.INTEGER, h.c.c.a.ColumnConstraint.PRIMARY_KEY_AUTO_INCREMENT);
        final h.c.c.a.Column downloadId = new h.c.c.a.Column(DOWNLOAD_ID, h.c.c.a.ColumnType.INTEGER, h.c.c.a.ColumnConstraint.NOT_NULL);
        final h.c.c.a.Column key = new h.c.c.a.Column(KEY, h.c.c.a.ColumnType.TEXT, h.c.c.a.ColumnConstraint.NOT_NULL);
        final h.c.c.a.Column remoteVersion = new h.c.c.a.Column(REMOTE_VERSION, h.c.c.a.ColumnType.INTEGER, h.c.c.a.ColumnConstraint.NOT_NULL);
        final h.c.c.a.Column localVersion = new h.c.c.a.Column(LOCAL_VERSION, h.c.c.a.ColumnType.INTEGER, h.c.c.a.ColumnConstraint.NOT_NULL);
        final h.c.c.a.Column remoteEnabled = new h.c.c.a.Column(REMOTE_ENABLED, h.c.c.a.ColumnType.INTEGER, h.c.c.a.ColumnConstraint.NOT_NULL);
        final h.c.c.a.Column localEnabled = new h.c.c.a.Column(LOCAL_ENABLED, h.c.c.a.ColumnType.INTEGER, h.c.c.a.ColumnConstraint.NOT_NULL);
        final h.c.c.a.Column bookType = new h.c.c.a.Column(BOOK_TYPE, h.c.c.a.ColumnType.TEXT, h.c.c.a.ColumnConstraint.NOT_NULL);
        final h.c.c.a.Column title = new h.c.c.a.Column(TITLE, h.c.c.a.ColumnType.TEXT, h.c.c.a.ColumnConstraint.NOT_NULL);
        final h.c.c.a.Column code = new h.c.c.a.Column(CODE, h.c.c.a.ColumnType.TEXT);
        final h.c.c.a.Column desc = new h.c.c.a.Column(DESCRIPTION, h.c.c.a.ColumnType.TEXT);
        final h.c.c.a.Column copyrights = new h.c.c.a.Column(COPYRIGHTS, h.c.c.a.ColumnType.TEXT, h.c.c.a.ColumnConstraint.NOT_NULL);
        final h.c.c.a.Column link = new h.c.c.a.Column(LINKS, h.c.c.a.ColumnType.TEXT);
        final h.c.c.a.Column subset = new h.c.c.a.Column(FILE_SUBSET, h.c.c.a.ColumnType.TEXT, h.c.c.a.ColumnConstraint.NOT_NULL);
        final h.c.c.a.Column language = new h.c.c.a.Column(LANGUAGE, h.c.c.a.ColumnType.TEXT, h.c.c.a.ColumnConstraint.NOT_NULL);
        final h.c.c.a.Column file = new h.c.c.a.Column(FILE, h.c.c.a.ColumnType.TEXT, h.c.c.a.ColumnConstraint.NOT_NULL);

        h.c.c.b.CreateTableBuilder table = h.c.c.a.e.create();
        table.table(TABLE_NAME);
        table.column(id);
        table.column(downloadId);
        table.column(key);
        table.column(remoteVersion);
        table.column(localVersion);
        table.column(remoteEnabled);
        table.column(localEnabled);
        table.column(bookType);
        table.column(title);
        table.column(code);
        table.column(desc);
        table.column(copyrights);
        table.column(link);
        table.column(subset);
        table.column(language);
        table.column(file);

        String sql = table.toString();
        Timber.v(sql);
        return sql;
    }

    private List<BookMeta> loadAll() {
        return readBookList(rawQuery(h.c.c.a.e.c("*").b(TABLE_NAME).a()));
    }

    /**
     * Local rows with no remote counterpart, and rows whose remote record is skipped by the
     * filters, are left in place. Each matched local row is removed from localBooks so it cannot
     * match again.
     */
    private void mergeRemoteBooks(List<BookMeta> books) {
        // remove books above the app's qualifier and languages not installed
        Locale[] locales = Locale.getAvailableLocales();

        List<BookMeta> localBooks = loadAll();
        int selectionId = App.getSelectionId();
        for (int i = 0, lens = books.size(); i < lens; i++) {
            BookMeta book = books.get(i);
            // bookQualifier is compared with App.getSelectionId(); a higher value drops the remote
            // book.
            if (book.bookQualifier > selectionId) continue; // skip books above the app's qualifier

            boolean notInstalled = true;
            for (Locale inst : locales) {
                // Both sides go through Locale.getLanguage(), so a code such as "EN" matches an
                // installed "en".
                if (inst.getLanguage().equals(new Locale(book.language).getLanguage())) {
                    notInstalled = false;
                    break;
                }
            }
            if (notInstalled) continue; // skip language not installed books

            boolean meta_exists = false;
            // Walking backwards lets remove() run without shifting the indices still to be
            // visited. With two local rows for one key, the one nearer the end of loadAll's list
            // is kept and the other is deleted.
            for (int j = localBooks.size() - 1; j >= 0; j--) {
                BookMeta local = localBooks.get(j);
                if (book.key.equals(local.key)) {
                    if (meta_exists) {
                        deleteBook(local);
                    } else {
                        // The id is copied even when nothing changes, so the remote object always
                        // points at the existing row.
                        book.id = local.id;
                        // Only when isSameAs reports a difference is the row rewritten: it gets
                        // the remote fields, and downloadId, localVersion and localEnabled are
                        // carried over from the local row.
                        if (!local.isSameAs(book)) {
                            // keep local states
                            book.downloadId = local.downloadId;
                            book.localVersion = local.localVersion;
                            book.localEnabled = local.localEnabled;
                            updateBook(book);
                        }
                        meta_exists = true;
                    }
                    localBooks.remove(local);
                }
            }
            if (!meta_exists) {
                saveBook(book);
            }
        }
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private static BookMeta readFirstBook(Cursor cursor) {
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return readBookMeta(cursor);
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
            return null;
        } finally {
            cursor.close();
        }
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private static List<BookMeta> readBookList(Cursor cursor) {
        List<BookMeta> favs = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                favs.add(readBookMeta(cursor));
            }
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
        } finally {
            cursor.close();
        }
        return favs;
    }

    /**
     * Returns true and stores the new id in book only when insertRow gives a positive id.
     */
    public boolean saveBook(BookMeta book) {
        long id = insertRow(TABLE_NAME, toValues(book));
        if (id > 0) {
            book.id = id;
            return true;
        }
        return false;
    }

    public BookMeta findByDownloadId(long downloadId) {
        return readFirstBook(rawQuery(h.c.c.a.e.c("*").b(TABLE_NAME).c(equalsCondition(DOWNLOAD_ID, downloadId)).a()));
    }

    public List<BookMeta> getEnabledBooks() {
        // The ordering is appended as raw text after the built query: book type descending, then
        // key ascending.
        String sortBy = String.format(Locale.ENGLISH, " ORDER BY %s DESC, %s ASC", BOOK_TYPE, KEY);
        String query = h.c.c.a.e.c("*").b(TABLE_NAME).c(equalsCondition(REMOTE_ENABLED, 1)).a() + sortBy;
        List<BookMeta> cursor = readBookList(rawQuery(query));

        List<BookMeta> chaps = new ArrayList<>();
        List<BookMeta> refs = new ArrayList<>();
        List<BookMeta> bibles = new ArrayList<>();
        // The rows are regrouped: other keys first, then "CRS", then "BIB", each group in SQL
        // order. Example: BIB1, CRS2, X3 become X3, CRS2, BIB1. The prefix test is case-sensitive.
        Iterator<BookMeta> it = cursor.iterator();
        while (it.hasNext()) {
            BookMeta book = it.next();
            if (book.key.startsWith("BIB")) {
                bibles.add(book);
            } else if (book.key.startsWith("CRS")) {
                refs.add(book);
            } else {
                chaps.add(book);
            }
        }

        // The list that was read is cleared and refilled, so the same object is returned in the
        // new order.
        cursor.clear();
        cursor.addAll(chaps);
        cursor.addAll(refs);
        cursor.addAll(bibles);
        return cursor;
    }

    public List<BookMeta> getEnabledBooksOfType(String type) {
        // Combines equalsCondition on REMOTE_ENABLED 1 and on BOOK_TYPE; unlike getEnabledBooks,
        // no ordering or grouping is applied.
        return readBookList(rawQuery(h.c.c.a.e.c("*").b(TABLE_NAME).c(equalsCondition(REMOTE_ENABLED, 1)).b(equalsCondition(BOOK_TYPE, type)).a()));
    }

    public interface SyncCallback {
        void onSyncFinished(boolean success);
    }

    /**
     * With no network or no selection it returns without calling the callback, so callers must not
     * wait on it in those cases.
     */
    public void syncFromCloud(final SyncCallback callback) {
        if (!NetworkUtils.isNetworkAvailable()) return;
        if (!App.hasSelection()) return;

        FirebaseDatabase.getInstance().goOnline();
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference("bookMetas");
        // keepSynced is on only for this single read; both listener paths turn it off and take the
        // database offline before the callback runs.
        ref.keepSynced(true);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                ref.keepSynced(false);
                FirebaseDatabase.getInstance().goOffline();
                Timber.d(databaseError.getMessage());
                callback.onSyncFinished(false);
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final List<BookMeta> remotes = new ArrayList<>();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    try {
                        // A child that fails to map is logged and skipped. The key is copied from
                        // the child's key, because merging matches on it.
                        final BookMeta book = child.getValue(BookMeta.class);
                        if (book != null) {
                            book.key = child.getKey();
                            remotes.add(book);
                        }
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }
                ref.keepSynced(false);
                FirebaseDatabase.getInstance().goOffline();
                // The merge finishes before the callback, so a caller reading the table on success
                // sees the merged rows.
                mergeRemoteBooks(remotes);
                callback.onSyncFinished(true);
            }
        });
    }

    /**
     * A book with no positive id has no row yet and is not written.
     */
    public boolean updateBook(BookMeta book) {
        if (book.id > 0) {
            return updateById(TABLE_NAME, toValues(book));
        }
        return false;
    }

    public boolean deleteBook(BookMeta book) {
        if (book.id > 0) {
            return deleteById(TABLE_NAME, book.id);
        }
        return false;
    }

    /**
     * Returns false when no row has that download id.
     */
    public boolean resetDownloadById(long downloadId) {
        BookMeta book = findByDownloadId(downloadId);
        return book != null && resetDownload(book);
    }

    /**
     * Clears the download id and copies the remote version and enabled flag into the local fields,
     * then writes the row with updateBook, so it still returns false when the id is 0.
     */
    public boolean resetDownload(BookMeta book) {
        if (book != null) {
            book.downloadId = 0;
            book.localVersion = book.version;
            book.localEnabled = book.enabled;
            return updateBook(book);
        }
        return false;
    }
}
