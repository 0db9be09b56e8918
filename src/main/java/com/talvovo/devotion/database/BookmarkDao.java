/*
 * Stores bookmarks in the bookmarks table created in app.db and keeps user bookmarks matched with
 * Firebase Realtime Database under bookmarks/<uid>/<remoteId>. Local rows carry an r_status.
 * syncRemote takes pending user rows one per round through findPendingUser and pushes or removes
 * each one; once none remain, it reads the remote list once and merges it so that synced local
 * rows mirror it. Each remote call brings Firebase online first and takes it offline in its
 * completion callback. The local row is then updated or deleted through the bookmark DAO reached
 * via App.getAnalytics().
 */
package com.talvovo.devotion.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.talvovo.devotion.App;
import com.talvovo.devotion.data.reader.Bookmark;
import com.talvovo.devotion.data.reader.BookmarkAuto;
import com.talvovo.devotion.data.reader.BookmarkUser;
import com.talvovo.devotion.data.reader.VerseMeta;
import com.talvovo.devotion.util.NetworkUtils;
import com.talvovo.devotion.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import timber.log.Timber;

/**
 * There are 2 kinds of bookmarks: Auto and user bookmarks.
 * User bookmarks are managed manually by the user and synced with the remote database.
 */
public class BookmarkDao extends BaseDao {

    /**
     * syncedRemote is true only after the remote list was read and merged; a failed push, remote
     * delete or read reports false. syncRemote returns without calling it when there is no network
     * or no selection.
     */
    public interface SyncCallback {
        void onComplete(boolean syncedRemote);
    }

    /**
     * Takes the manager instead of a database handle, unlike the per-book DAOs.
     */
    BookmarkDao(DatabaseManager databaseManager) {
        super(databaseManager, "bookmarks");
    }

    /**
     * The bookmark table creation
     */
    static void createTable(SQLiteDatabase database) {
        // Runs from AppDatabaseHelper.onCreate, so existing databases don't get column changes
        // made here unless onUpgrade adds them.
        String sqlTable = buildCreateTableSql();

        database.execSQL(sqlTable);
    }

    private static String buildCreateTableSql() {
        // _id autoincrements; toContentValues leaves it out for new bookmarks so SQLite assigns
        // it.
        h.c.c.a.Column id = new h.c.c.a.Column("_id", h.c.c.a.ColumnType.INTEGER, h.c.c.a.ColumnConstraint.PRIMARY_KEY_AUTO_INCREMENT);

        // r_id and r_status may be null; r_id stays empty until a push assigns a key and pushUser
        // or syncRemote writes the row back.
        h.c.c.a.Column remoteId = new h.c.c.a.Column("r_id", h.c.c.a.ColumnType.TEXT);
        h.c.c.a.Column remoteStatus = new h.c.c.a.Column("r_status", h.c.c.a.ColumnType.INTEGER);
        // Columns marked NOT_NULL here (t, d, bc, b_Id, c, v, r, bt, w) must be filled by
        // toContentValues, or SQLite rejects the insert or update.
        h.c.c.a.Column type = new h.c.c.a.Column("t", h.c.c.a.ColumnType.INTEGER, h.c.c.a.ColumnConstraint.NOT_NULL);
        h.c.c.a.Column date = new h.c.c.a.Column("d", h.c.c.a.ColumnType.INTEGER, h.c.c.a.ColumnConstraint.NOT_NULL);

        h.c.c.a.Column versionKey = new h.c.c.a.Column("vk", h.c.c.a.ColumnType.TEXT);
        h.c.c.a.Column versionCode = new h.c.c.a.Column("vc", h.c.c.a.ColumnType.TEXT);
        h.c.c.a.Column bookCode = new h.c.c.a.Column("bc", h.c.c.a.ColumnType.TEXT, h.c.c.a.ColumnConstraint.NOT_NULL);
        h.c.c.a.Column bookId = new h.c.c.a.Column("b_Id", h.c.c.a.ColumnType.INTEGER, h.c.c.a.ColumnConstraint.NOT_NULL);
        h.c.c.a.Column chapter = new h.c.c.a.Column("c", h.c.c.a.ColumnType.INTEGER, h.c.c.a.ColumnConstraint.NOT_NULL);
        h.c.c.a.Column verse = new h.c.c.a.Column("v", h.c.c.a.ColumnType.INTEGER, h.c.c.a.ColumnConstraint.NOT_NULL);
        h.c.c.a.Column range = new h.c.c.a.Column("r", h.c.c.a.ColumnType.TEXT, h.c.c.a.ColumnConstraint.NOT_NULL);
        h.c.c.a.Column bookTitle = new h.c.c.a.Column("bt", h.c.c.a.ColumnType.TEXT, h.c.c.a.ColumnConstraint.NOT_NULL);
        h.c.c.a.Column word = new h.c.c.a.Column("w", h.c.c.a.ColumnType.TEXT, h.c.c.a.ColumnConstraint.NOT_NULL);
        h.c.c.a.Column notes = new h.c.c.a.Column("notes", h.c.c.a.ColumnType.TEXT);
        h.c.c.a.Column color = new h.c.c.a.Column("color", h.c.c.a.ColumnType.INTEGER);

        h.c.c.b.CreateTableBuilder sqlTableDef = h.c.c.a.e.create();
        sqlTableDef.table("bookmarks");
        sqlTableDef.column(id);
        sqlTableDef.column(remoteId);
        sqlTableDef.column(remoteStatus);
        sqlTableDef.column(type);
        sqlTableDef.column(date);
        sqlTableDef.column(versionKey);
        sqlTableDef.column(versionCode);
        sqlTableDef.column(bookCode);
        sqlTableDef.column(bookId);
        sqlTableDef.column(chapter);
        sqlTableDef.column(verse);
        sqlTableDef.column(range);
        sqlTableDef.column(bookTitle);
        sqlTableDef.column(word);
        sqlTableDef.column(notes);
        sqlTableDef.column(color);

        // The builder's string form is the CREATE TABLE statement that createTable executes; it is
        // also logged at verbose level.
        final String createTableSql = sqlTableDef.toString();
        Timber.v(createTableSql);
        return createTableSql;
    }

    /**
     * Fills in a missing remote id with a new push key and a missing uid with
     * App.getSelectionCode(), writing both onto the bookmark, then removes
     * bookmarks/<uid>/<remoteId>. Returns true once the removal is requested; its outcome arrives
     * through onComplete.
     */
    private boolean deleteRemote(BookmarkUser bookmark, OnCompleteListener<Void> onComplete) {
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("bookmarks");

        bookmark.remoteId = StringUtils.isEmpty(bookmark.remoteId) ? reference.push().getKey() : bookmark.remoteId;
        bookmark.uid = StringUtils.isEmpty(bookmark.uid) ? App.getSelectionCode() : bookmark.uid;

        // With no uid at all, no request is made, false is returned and onComplete is never
        // called.
        if (StringUtils.isEmpty(bookmark.uid)) return false;

        // Only exceptions thrown while issuing the request are caught here; a request that fails
        // later reaches onComplete as an unsuccessful task.
        try {
            reference.child(bookmark.uid).child(bookmark.remoteId).removeValue().addOnCompleteListener(onComplete);
            return true;
        } catch (Exception e) {
            Timber.e(e);
            return false;
        }
    }

    /**
     * Finds one user bookmark whose r_status is above STATUS_SYNCED, the kind syncRemote pushes or
     * removes; returns null when there is none or reading fails.
     */
    private BookmarkUser findPendingUser() {
        String sqlQuery = h.c.c.a.e
                .c("*")
                .b("bookmarks")
                .c(BaseDao.equalsCondition("t", Bookmark.TYPE_USER))
                .b(BaseDao.compareCondition("r_status", ">", Bookmark.STATUS_SYNCED))
                .d(1)
                .a();

        Bookmark bookmark = readFirstBookmark(rawQuery(sqlQuery));
        // readFirstBookmark gives null for no row or a failed read; the instanceof check also
        // turns a non-user instance into null.
        if (bookmark instanceof BookmarkUser) {
            return (BookmarkUser) bookmark;
        }

        return null;
    }

    /**
     * Returns user bookmarks whose r_status equals STATUS_SYNCED. These are the local side that
     * mergeRemote compares against, so only synced rows can be deleted by a merge.
     */
    private List<BookmarkUser> findSyncedUsers() {
        String sqlQuery = h.c.c.a.e
                .c("*")
                .b("bookmarks")
                .c(BaseDao.equalsCondition("t", Bookmark.TYPE_USER))
                .b(BaseDao.equalsCondition("r_status", Bookmark.STATUS_SYNCED))
                .a();

        return readBookmarkGroups(rawQuery(sqlQuery)).userBookmarks;
    }

    /**
     * Matches remote bookmarks with local ones by remote id. Local duplicates and
     * local bookmarks that are missing remotely are deleted.
     */
    private void mergeRemote(List<BookmarkUser> remoteBookmarks) {
        // Example: remote R has remoteId x; local synced rows are A(x, id 5), B(x, id 9) and C(y,
        // id 7). Walking backwards, B matches first, so R takes id 9 and B's row is updated if it
        // differs. A then matches too and is deleted as a duplicate, and R is not inserted. C is
        // left over and deleted.
        List<BookmarkUser> localSyncedBookmarks = findSyncedUsers();

        for (BookmarkUser remoteBookmark: remoteBookmarks) {
            boolean keepId = false;
            // Iterating from the end lets matched entries be removed from the list without
            // shifting the indices still to visit.
            for (int i = localSyncedBookmarks.size() -1; i >= 0; i--) {
                BookmarkUser localBookmark = localSyncedBookmarks.get(i);
                // Remote ids come from Firebase child keys, so they are set; a local remoteId that
                // is null simply doesn't match.
                if (remoteBookmark.remoteId.equals(localBookmark.remoteId)) {
                    if (keepId) {
                        deleteBookmark(localBookmark);
                    } else {
                        // Taking the local row id makes updateBookmark, which needs id > 0,
                        // overwrite that row instead of adding one.
                        remoteBookmark.id = localBookmark.id;

                        if (!localBookmark.isSameAs(remoteBookmark)) {
                            updateBookmark(remoteBookmark);
                        }
                        keepId = true;
                    }
                    // Removing the match keeps it from being matched by a later remote bookmark or
                    // deleted by the final loop.
                    localSyncedBookmarks.remove(localBookmark);
                }
            }

            if (!keepId) {
                // No local synced row had this remote id, so it becomes a new row; insertBookmark
                // stores the assigned id on it.
                insertBookmark(remoteBookmark);
            }
        }

        // Whatever is left was synced before but is absent remotely now, so it is deleted locally.
        for (BookmarkUser bookmark: localSyncedBookmarks) {
            deleteBookmark(bookmark);
        }
    }

    /**
     * Uses the same id and uid fill-in as deleteRemote and writes the whole bookmark object to
     * bookmarks/<uid>/<remoteId>. The remote id is set on the object before the write, so a later
     * updateBookmark of the same object stores it in r_id.
     */
    private void saveRemote(BookmarkUser bookmark, OnCompleteListener<Void> onComplete) {
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("bookmarks");

        bookmark.remoteId = StringUtils.isEmpty(bookmark.remoteId) ? reference.push().getKey() : bookmark.remoteId;
        bookmark.uid = StringUtils.isEmpty(bookmark.uid) ? App.getSelectionCode() : bookmark.uid;

        reference.child(bookmark.uid).child(bookmark.remoteId).setValue(bookmark).addOnCompleteListener(onComplete);
    }

    /**
     * Reads only the first row; returns null when there is none or reading throws, and closes the
     * cursor either way.
     */
    private static Bookmark readFirstBookmark(Cursor cursor) {
        try {
            if (!cursor.moveToFirst()) return null;

            return readBookmark(cursor);
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * @param cursor Rows of the bookmarks table
     * @return A group of lists representing bookmark types
     */
    private static BookmarkGroups readBookmarkGroups(Cursor cursor) {
        // Rows are sorted into lists by runtime type and keep the query's order. A row that fails
        // to read stops the loop, but rows read before it are kept. Both lists may be empty but
        // are never null.
        BookmarkGroups bookmarks = new BookmarkGroups();
        try {
            while (cursor.moveToNext()) {
                Bookmark bookmark = readBookmark(cursor);
                if (bookmark instanceof BookmarkUser) {
                    bookmarks.userBookmarks.add((BookmarkUser) bookmark);
                } else if (bookmark instanceof BookmarkAuto) {
                    bookmarks.autoBookmarks.add((BookmarkAuto) bookmark);
                }
            }

        } catch (Exception e) {
            Timber.e(e, e.getMessage());
        } finally {
            cursor.close();
        }

        return bookmarks;
    }

    /**
     * Bookmark.instance builds the object from the type and location columns; the stored id, sync
     * fields, date, range, color and notes are copied onto it afterwards. A missing column makes
     * getColumnIndex return -1 and the read fail, which the calling reader catches.
     */
    private static Bookmark readBookmark(Cursor cursor) {
        final int type = cursor.getInt(cursor.getColumnIndex("t"));
        final String bookCode = cursor.getString(cursor.getColumnIndex("bc"));
        final int bookId = cursor.getInt(cursor.getColumnIndex("b_Id"));
        final int chapter = cursor.getInt(cursor.getColumnIndex("c"));
        final int verse = cursor.getInt(cursor.getColumnIndex("v"));
        final String word = cursor.getString(cursor.getColumnIndex("w"));

        String bookTitle = cursor.getString(cursor.getColumnIndex("bt"));

        Bookmark bookmark = Bookmark.instance(type, bookCode, bookId, bookTitle, chapter, verse, word);

        bookmark.id = cursor.getLong(cursor.getColumnIndex("_id"));
        bookmark.remoteId = cursor.getString(cursor.getColumnIndex("r_id"));
        bookmark.remoteStatus = cursor.getInt(cursor.getColumnIndex("r_status"));
        bookmark.date = cursor.getLong(cursor.getColumnIndex("d"));
        bookmark.versionKey = cursor.getString(cursor.getColumnIndex("vk"));
        bookmark.versionCode = cursor.getString(cursor.getColumnIndex("vc"));
        bookmark.setRange(cursor.getString(cursor.getColumnIndex("r")));
        bookmark.color = cursor.getInt(cursor.getColumnIndex("color"));
        bookmark.notes = cursor.getString(cursor.getColumnIndex("notes"));

        return bookmark;
    }

    private static ContentValues toContentValues(Bookmark item) {
        ContentValues values = new ContentValues(13);

        // A new bookmark has id 0, so _id is left out and SQLite assigns one; a saved bookmark
        // carries its id.
        if (item.id > 0) {
            values.put("_id", item.id);
        }

        values.put("r_id", item.remoteId);
        values.put("r_status", item.remoteStatus);
        values.put("t", item.type);
        values.put("d", item.date);
        values.put("vk", item.versionKey);

        values.put("vc", item.versionCode);
        values.put("bc", item.getBookCode());
        values.put("b_Id", item.getBookId());
        values.put("c", item.getChapter());
        values.put("v", item.getVerse());
        values.put("r", item.getRange());
        values.put("bt", item.getBookTitle());
        values.put("w", item.getWord());
        values.put("color", item.color);
        values.put("notes", item.notes);

        return values;
    }

    /**
     * On success the generated row id is written back to item.id, which updateBookmark and
     * deleteBookmark require. On failure item.id is left unchanged and false is returned.
     */
    public boolean insertBookmark(Bookmark item) {
        long id = insertRow("bookmarks", toContentValues(item));

        if (id > 0) {
            item.id = id;
            return true;
        }

        return  false;
    }

    /**
     * @param item BookmarkUser to be removed from remote, and possibly local db
     */
    public void deleteUser(BookmarkUser item) {
        // Does nothing without a network. Otherwise the remote copy is removed first, and the
        // local row is deleted only when that succeeds; on failure the row stays and the error is
        // logged.
        if (!NetworkUtils.isNetworkAvailable()) return;

        FirebaseDatabase.getInstance().goOnline();

        deleteRemote(item, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // Each completion takes Firebase offline again, matching the goOnline before the
                // request.
                FirebaseDatabase.getInstance().goOffline();
                if (task.isSuccessful()) {
                    App.getAnalytics().bookmarkDao().deleteBookmark(item);
                } else {
                    if (task.getException() != null)
                        Timber.e(task.getException());
                }
            }
        });

    }

    /**
     * Returns the first auto bookmark for this book code and chapter, or null when there is none
     * or reading fails.
     */
    public BookmarkAuto findAutoBookmark(String bookCode, int chapter) {
        String sqlQuery = h.c.c.a.e
                .c("*")
                .b("bookmarks")
                .c(BaseDao.equalsCondition("t", Bookmark.TYPE_AUTO))
                .b(BaseDao.equalsCondition("bc", bookCode))
                .b(BaseDao.equalsCondition("c", chapter))
                .d(1)
                .a();

        return (BookmarkAuto) readFirstBookmark(rawQuery(sqlQuery));
    }

    /**
     * Returns all auto bookmarks; the list is empty, not null, when none exist or reading fails.
     */
    public List<BookmarkAuto> findAllAutoBookmarks() {
        String sqlQuery = h.c.c.a.e
                .c("*")
                .b("bookmarks")
                .c(BaseDao.equalsCondition("t", Bookmark.TYPE_AUTO))
                .f("d")
                .b()
                .a();

        return readBookmarkGroups(rawQuery(sqlQuery)).autoBookmarks;
    }

    /**
     * @return User bookmarks with a remote status below 3, ordered by type and then by date descending
     */
    public List<BookmarkUser> findUserBookmarks() {
        // String.format adds d as a descending second sort key after the t key given to the
        // builder. This relies on the built string ending in its sort clause.
        final String SQL_QUERY = "%s, %s desc";

        // The only condition is r_status below STATUS_DELETE_DIRTY, with no type check, so auto
        // rows can be fetched too; readBookmarkGroups then drops them.
        String sqlQuery = h.c.c.a.e
                .c("*")
                .b("bookmarks")
                .c(BaseDao.compareCondition("r_status", "<", Bookmark.STATUS_DELETE_DIRTY))
                .f("t")
                .b()
                .a();

        sqlQuery = String.format(SQL_QUERY, sqlQuery, "d");

        return readBookmarkGroups(rawQuery(sqlQuery)).userBookmarks;
    }

    /**
     * @return All user bookmarks ordered by date
     */
    public List<BookmarkUser> findAllUserBookmarks() {
        // There is no r_status condition, so unlike findUserBookmarks this includes rows at or
        // above STATUS_DELETE_DIRTY.
        String sqlQuery = h.c.c.a.e
                .c("*")
                .b("bookmarks")
                .c(BaseDao.equalsCondition("t", Bookmark.TYPE_USER))
                .f("d")
                .b()
                .a();

        return readBookmarkGroups(rawQuery(sqlQuery)).userBookmarks;
    }
    
    /**
     * Matches one verse by book code, chapter and verse number, leaving out rows whose r_status is
     * STATUS_DELETE_DIRTY or higher.
     */
    public List<BookmarkUser> findUserBookmarksAtVerse(VerseMeta verse) {
        String sqlQuery = h.c.c.a.e
                .c("*")
                .b("bookmarks")
                .c(BaseDao.equalsCondition("t", Bookmark.TYPE_USER))
                .b(BaseDao.equalsCondition("bc", verse.getBookCode()))
                .b(BaseDao.equalsCondition("c", verse.getChapter()))
                .b(BaseDao.equalsCondition("v", verse.getVerse()))
                .b(BaseDao.compareCondition("r_status", "<", Bookmark.STATUS_DELETE_DIRTY))
                .a();

        return readBookmarkGroups(rawQuery(sqlQuery)).userBookmarks;
    }

    /**
     * Does nothing without a network. After a successful write the bookmark is marked synced and
     * its row updated, which also stores the remote id saveRemote assigned. After a failure the
     * row is left as it was.
     */
    public void pushUser(BookmarkUser bookmark) {
        if (!NetworkUtils.isNetworkAvailable()) return;

        FirebaseDatabase.getInstance().goOnline();

        saveRemote(bookmark, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                FirebaseDatabase.getInstance().goOffline();

                if (task.isSuccessful()) {
                    bookmark.synced();
                    App.getAnalytics().bookmarkDao().updateBookmark(bookmark);
                } else {
                    if (task.getException() != null)
                        Timber.e(task.getException());
                }
            }
        });
    }

    /**
     * Pushes pending local changes one at a time; once none are left,
     * the remote bookmarks are pulled and merged into the local table.
     */
    public void syncRemote(SyncCallback syncCallback) {
        // These early returns skip syncCallback entirely, so callers must not wait on it when
        // offline or without a selection.
        if (!NetworkUtils.isNetworkAvailable()) return;

        if (!App.hasSelection()) return;

        // Each call handles at most one pending row. After a successful push or remote delete it
        // calls itself again, so pending rows are handled one per round before the pull below
        // runs, and the first failure stops the chain with false. Example: two pending rows take
        // three calls, and the third finds none and merges.
        BookmarkUser unpushedUser = findPendingUser();
        FirebaseDatabase.getInstance().goOnline();
        if (unpushedUser != null) {
            // A row marked as locally removed is deleted remotely and then locally; any other
            // pending row is written remotely and then marked synced.
            if (unpushedUser.localRemoved()) {
                deleteRemote(unpushedUser, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        FirebaseDatabase.getInstance().goOffline();
                        if (task.isSuccessful()) {
                            // Deleting the local row only at this point leaves it pending if the
                            // remote delete fails, so a later sync finds it again.
                            App.getAnalytics().bookmarkDao().deleteBookmark(unpushedUser);

                            syncRemote(syncCallback);
                        } else {
                            if (task.getException() != null)
                                Timber.e(task.getException());
                            syncCallback.onComplete(false);
                        }
                    }
                });
            } else {
                saveRemote(unpushedUser, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        FirebaseDatabase.getInstance().goOffline();
                        if (task.isSuccessful()) {
                            // The recursion relies on synced() making this row no longer match
                            // findPendingUser; otherwise the same row would be pushed again.
                            unpushedUser.synced();
                            App.getAnalytics().bookmarkDao().updateBookmark(unpushedUser);

                            syncRemote(syncCallback);
                        } else {
                            if (task.getException() != null)
                                Timber.e(task.getException());
                            syncCallback.onComplete(false);
                        }
                    }
                });
            }
            // The pull below runs only in a call that found nothing pending.
            return;
        }

        // Reads bookmarks/<selection code>, the same node saveRemote uses for bookmarks without
        // their own uid.
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("bookmarks")
                .child(App.getSelectionCode());

        // keepSynced is turned on for this single read and turned off again in both listener
        // callbacks.
        reference.keepSynced(true);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onCancelled(DatabaseError error) {
                reference.keepSynced(false);
                FirebaseDatabase.getInstance().goOffline();
                Timber.d(error.getMessage());
                syncCallback.onComplete(false);
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                List<BookmarkUser> userBookmarks = new ArrayList<>();

                for (DataSnapshot child: snapshot.getChildren()) {
                    try {
                        // Each child's key becomes its remoteId, and the child is marked synced so
                        // it compares with synced local rows. A child that can't be parsed is
                        // logged and skipped, so mergeRemote treats it as absent and deletes a
                        // matching local row.
                        BookmarkUser remoteBookmark = child.getValue(BookmarkUser.class);
                        if (remoteBookmark != null) {
                            remoteBookmark.remoteId = child.getKey();
                            remoteBookmark.synced();
                            userBookmarks.add(remoteBookmark);
                        }
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }

                reference.keepSynced(false);
                // Firebase goes offline before the merge, which touches only the local table.
                FirebaseDatabase.getInstance().goOffline();

                mergeRemote(userBookmarks);

                // Only this path reports true.
                syncCallback.onComplete(true);
            }
        });
    }
    
    /**
     * A bookmark never inserted (id 0 or less) returns false without touching the database.
     */
    public boolean updateBookmark(Bookmark bookmark) {
        if (bookmark.id > 0) {
            return updateById("bookmarks", toContentValues(bookmark));
        }
        return false;
    }

    /**
     * Deletes by id alone; an unsaved bookmark returns false.
     */
    public boolean deleteBookmark(Bookmark bookmark) {
        long id = bookmark.id;
        if (id > 0) {
            return deleteById("bookmarks", id);
        }
        return false;
    }

    /**
     * Both lists start empty and are filled by readBookmarkGroups.
     */
    public static class BookmarkGroups {
        public List<BookmarkUser> userBookmarks = new ArrayList<>();
        public List<BookmarkAuto> autoBookmarks = new ArrayList<>();
    }
}
