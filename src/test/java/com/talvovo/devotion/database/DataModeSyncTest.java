/*
 * Drives three Firebase-backed jobs under Robolectric: ModeSync.checkModeFromFirebase reading a
 * user's mode, BookmarkDao.syncRemote pushing, pulling and deleting bookmarks, and
 * BookMetaTable.syncFromCloud bringing a server book meta into the local table. Each test seeds
 * the Realtime Database through FirebaseDatabase and signs in with a hand-built Google id token.
 * It then starts the job and idles the main looper, so the asynchronous callbacks run before the
 * assertions. The @Before method first marks the active network as Wi-Fi.
 */
package com.talvovo.devotion.database;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.talvovo.devotion.App;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.data.reader.BookmarkUser;
import com.talvovo.devotion.data.settings.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

/**
 * The jobs that go through Firebase: the user's mode after sign-in, the bookmark sync and the book list sync.
 */
@RunWith(RobolectricTestRunner.class)
public class DataModeSyncTest {
    /**
     * Holds the uid and the mode, as a string, from the callback in check; JUnit makes a new test
     * instance per test, so it starts as two nulls each time.
     */
    private final String[] result = new String[2];

    @Before
    public void online() {
        ConnectivityManager cm = App.getInstance().getSystemService(ConnectivityManager.class);
        // Gives the active network a Wi-Fi transport through the Robolectric shadows, so code that
        // asks ConnectivityManager about the network finds one.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Signs in as SignInManager does, with a Google id token for the given account. */
    private static FirebaseUser signIn(String sub) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // The token is three URL-safe Base64 parts without padding, joined by dots: a header
        // naming RS256, a payload whose sub and email are built from the given account, and a
        // fixed last part.
        String token = b64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(("{\"sub\":\"" + sub + "\",\"email\":\"" + sub + "@example.org\"}")
                .getBytes(StandardCharsets.UTF_8)) + ".c2ln";
        Task<AuthResult> task = FirebaseAuth.getInstance()
                .signInWithCredential(GoogleAuthProvider.getCredential(token, null));
        // Runs the queued main-looper work so the sign-in task has finished; getResult on an
        // unfinished Task throws.
        shadowOf(Looper.getMainLooper()).idle();
        return task.getResult().getUser();
    }

    /**
     * Copies what the checkModeFromFirebase callback receives into result, then idles the main
     * looper so a database read it started can answer before the caller asserts.
     */
    private void check(FirebaseUser user) {
        ModeSync.checkModeFromFirebase(user, (uid, mode) -> {
            result[0] = uid;
            result[1] = String.valueOf(mode);
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void modeIsReadFromUsersUidModeAndKept() {
        // The mode 3 is written before sign-in, so the first check has only the database to get it
        // from.
        FirebaseDatabase.getInstance().getReference("users/108/mode").setValue(3);
        FirebaseUser user = signIn("108");
        // -1 is what the preferences give before any check has run for this user.
        assertEquals(-1, AppPrefs.ReaderPrefs.getUserMode());

        check(user);
        assertEquals("108", result[0]);
        assertEquals("3", result[1]);
        // The mode read from users/108/mode is now also kept in AppPrefs.ReaderPrefs.
        assertEquals(3, AppPrefs.ReaderPrefs.getUserMode());

        // Once known, the mode is answered from the preferences without reading the server.
        FirebaseDatabase.getInstance().getReference("users").child("108").child("mode").setValue(1);
        check(user);
        assertEquals("3", result[1]);
    }

    @Test
    public void userWithoutModeGetsZero() {
        // User 209 has no mode node, so both the callback and the stored preference get 0 instead
        // of the -1 seen before a check.
        check(signIn("209"));
        assertEquals("209", result[0]);
        assertEquals("0", result[1]);
        assertEquals(0, AppPrefs.ReaderPrefs.getUserMode());
    }

    @Test
    public void bookmarkChangesGoUpAndComeBackOnSync() {
        // Makes the signed-in uid the current selection; the end of the test reads bookmarks/310
        // for this same user.
        App.setSelection(signIn("310").getUid(), 0);
        BookmarkDao dao = App.getAnalytics().bookmarkDao();
        BookmarkUser bookmark = new BookmarkUser("PSA", 19, "Psalms", 23, 1, "The LORD is my shepherd");
        bookmark.notes = "comfort";
        // updateDirty is called after notes is set; after insert and sync the row reports
        // STATUS_SYNCED with a remote id.
        bookmark.updateDirty();
        assertEquals(true, dao.insertBookmark(bookmark));

        final boolean[] synced = new boolean[1];
        // The one-element array lets the lambda hand the success flag back to the test, which
        // reads it after idling.
        dao.syncRemote(ok -> synced[0] = ok);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, synced[0]);
        BookmarkUser pushed = dao.findAllUserBookmarks().get(0);
        assertEquals(BookmarkUser.STATUS_SYNCED, pushed.remoteStatus);
        // The remote id is 20 characters long, the length of a Realtime Database push key.
        assertEquals(20, pushed.remoteId.length());

        // Another device: the local table lacks the bookmark, the sync brings it back.
        assertEquals(true, dao.deleteBookmark(pushed));
        dao.syncRemote(ok -> synced[0] = ok);
        shadowOf(Looper.getMainLooper()).idle();
        List<BookmarkUser> pulled = dao.findAllUserBookmarks();
        assertEquals(1, pulled.size());
        assertEquals(pushed.remoteId, pulled.get(0).remoteId);
        // The title is book name, chapter and verse; this bookmark has no versionCode, so no
        // version in brackets follows.
        assertEquals("Psalms 23:1", pulled.get(0).getTitle());
        assertEquals("comfort", pulled.get(0).notes);
        assertEquals(bookmark.date, pulled.get(0).date);

        // A bookmark deleted here is deleted on the server by the next sync.
        pulled.get(0).deleteDirty();
        dao.updateBookmark(pulled.get(0));
        dao.syncRemote(ok -> synced[0] = ok);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, dao.findAllUserBookmarks().isEmpty());
        // Starting at -1 makes a listener that never ran fail the 0 check; onDataChange resets it
        // to 0 and adds one for each child.
        final int[] onServer = {-1};
        FirebaseDatabase.getInstance().goOnline();
        FirebaseDatabase.getInstance().getReference("bookmarks/310").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                onServer[0] = 0;
                for (DataSnapshot child : snapshot.getChildren()) onServer[0]++;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, onServer[0]);
    }

    @Test
    public void bookMetaGivenALinkOnTheServerIsUpdatedLocally() {
        App.setSelection(signIn("412").getUid(), 0);
        // The eighth constructor argument is the link, null here, which the sync is expected to
        // fill in.
        BookMeta local = new BookMeta(0, 3, "BIB-ENG-ASV", "ASV", "ASV title", "about", "PD", null, "latin", "en", "asv");
        local.bookType = BookMeta.BookTypes.BIBLE;
        local.enabled = true;
        assertEquals(true, App.getAnalytics().bookMetaTable().saveBook(local));
        // The server copy has a null key of its own and carries the link; it is written under
        // bookMetas/BIB-ENG-ASV, the local key.
        BookMeta remote = new BookMeta(0, 3, null, "ASV", "ASV title", "about", "PD", "https://example.org/asv", "latin", "en", "asv");
        remote.bookType = BookMeta.BookTypes.BIBLE;
        remote.enabled = true;
        FirebaseDatabase.getInstance().getReference("bookMetas/BIB-ENG-ASV").setValue(remote);

        final boolean[] synced = new boolean[1];
        App.getAnalytics().bookMetaTable().syncFromCloud(ok -> synced[0] = ok);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, synced[0]);
        List<BookMeta> bibles = App.getAnalytics().bookMetaTable().getEnabledBooksOfType(BookMeta.BookTypes.BIBLE);
        // Still one enabled bible after the sync, so the server entry updated the local row rather
        // than adding a second.
        assertEquals(1, bibles.size());
        assertEquals("https://example.org/asv", bibles.get(0).link);
    }
}
