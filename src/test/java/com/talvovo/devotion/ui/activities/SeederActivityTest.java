/*
 * Robolectric tests drive the seeding screen: its storage-permission flow, the picker buttons that
 * upload JSON records and a font file to Firebase Realtime Database and Storage, and a macro that
 * builds an SQLite mind-map book from saved HTML people pages. setUp gives each test a freshly
 * set-up activity. pick writes content into a cache file, clicks a button and answers the
 * resulting chooser with that file's URI. await polls the main looper until a condition holds, and
 * read fetches one database value through await. page builds an HTML page in the nested-table
 * layout the macro parses.
 */
package com.talvovo.devotion.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.dailybibleverse.FeedStandIn;
import com.talvovo.devotion.data.feeds.FeedEntry;
import com.talvovo.devotion.data.fonts.GraceFont;
import com.talvovo.devotion.data.genealogy.Passage;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.util.BookPaths;
import com.talvovo.devotion.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import standin.FeedServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SeederActivityTest {
    private ActivityController<SeederActivity> controller;
    private SeederActivity activity;

    @Before
    public void setUp() {
        // setup runs create, start and resume, so the permission request the screen makes is
        // already recorded when a test starts.
        controller = Robolectric.buildActivity(SeederActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void storageDeniedForGoodIsAskedOnceAndNotAgainWhileItsSettingsDialogIsUp() {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Both results are reported as denied, which the screen answers with a dialog pointing to
        // the app's settings.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());
        // the request's own screen pauses and resumes this one
        controller.pause().resume();
        // Same request object and same dialog: the pause and resume neither asked again nor
        // stacked a second dialog.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertSame(settings, ShadowDialog.getLatestDialog());
        // back from the system settings still without it, it asks again
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog's positive button opens the app-details settings page.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        controller.pause().resume();
        // After coming back, a new request object replaces the old one, so the screen asked again.
        assertTrue(asked != shadowOf(activity).getLastRequestedPermission());
    }

    private void pick(int buttonId, String name, String content) throws Exception {
        // The file is named inside the cache directory and picked through its file URI.
        pick(buttonId, Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), name)), content);
    }

    private File pick(int buttonId, Uri picked, String content) throws Exception {
        // The cache file takes the URI's last path segment as its name. For the content URI
        // "document/42" that is "42", the file the Documents provider later opens.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), picked.getLastPathSegment());
        FileUtils.writeText(file, content);
        activity.findViewById(buttonId).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The button starts a chooser. receiveResult hands back RESULT_OK with the picked URI as
        // data, as a real picker would.
        Intent chooser = shadow.getNextStartedActivity();
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        return file;
    }

    /** A documents provider as the system picker answers: the document id in the URI, the file's name in a column. */
    public static class Documents extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query returns one row with the display name "GraceScript.ttf", whatever the
            // URI. The uploaded name therefore comes from this column, not from the URI's "42".
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"GraceScript.ttf"});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Serves the cache file named by the URI's last segment, which is the file pick just
            // wrote.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded; the write and type methods below do
            // nothing.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 500 rounds of 10 ms. The final assert calls the condition once more, so a wait
        // that ran out fails the test.
        for (int i = 0; i < 500 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    private static <T> T read(String path, Class<T> type) throws Exception {
        // A one-element array lets the anonymous listener hand its result back to this method.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // getValue maps the stored record onto the given class.
                value[0] = snapshot.getValue(type);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // If the path holds nothing, the value stays null, the wait runs out and await fails the
        // test.
        await(() -> value[0] != null);
        return type.cast(value[0]);
    }

    @Test
    public void eachPickerUploadsUnderItsKey() throws Exception {
        // Each JSON record is stored under its own "key", below fonts/, bookMetas/ or feeds/ for
        // the three buttons. Each button also sets its own success text in the status view.
        pick(R.id.seed_font_meta, "font.json", "{\"key\":\"lora\",\"title\":\"Lora\",\"file\":\"Lora.ttf\"}");
        await(() -> status().equals("Font seeding success!"));
        assertEquals("Lora", read("fonts/lora", GraceFont.class).getTitle());

        pick(R.id.seed_book_meta, "book.json", "{\"key\":\"en_web\",\"title\":\"World English Bible\"}");
        await(() -> status().equals("Meta data seeding success!"));
        assertEquals("World English Bible", read("bookMetas/en_web", BookMeta.class).title);

        pick(R.id.seed_feed, "feed.json", "{\"key\":\"heartlight\",\"url\":\"https://feeds.example/hl\"}");
        await(() -> status().equals("Feed data seeding success!"));
        assertEquals("https://feeds.example/hl", read("feeds/heartlight", FeedEntry.class).url);

        // a font picked as a document lands under its file's name
        Robolectric.setupContentProvider(Documents.class, "com.android.providers.downloads.documents");
        pick(R.id.seed_font, Uri.parse("content://com.android.providers.downloads.documents/document/42"), "font bytes");
        await(() -> status().equals("Font seeding success!"));
        // read back the way the fonts page fetches a font: through its download url
        Task<Uri> url = FirebaseStorage.getInstance().getReference().child("fonts/en/GraceScript.ttf").getDownloadUrl();
        await(url::isComplete);
        // The download URL is opened over a real connection while FeedStandIn's server, started on
        // the app's firebase/storage directory, is running. Try-with-resources closes both the
        // stream and the server.
        try (FeedServer server = FeedStandIn.start(new File(RuntimeEnvironment.getApplication().getFilesDir(), "firebase/storage"));
             InputStream in = new URL(url.getResult().toString()).openStream()) {
            assertEquals("font bytes", new String(in.readAllBytes()));
        }
    }

    private static String page(String aliases, String father, String mother, String desc, String children, String verses) {
        // Aliases go in the fourth cell, father and mother together in the fifth and the
        // description in the seventh. Children sit in a later table, and verse rows follow the row
        // that has the "rowdivide" cell. The macro reads these fields by position.
        return "<html><body><div><table><tr><td>head</td></tr></table><table><tr><td>"
                + "<table><tr><td>0</td><td>1</td><td>2</td><td><a>" + aliases + "</a></td>"
                + "<td>" + father + mother + "</td><td><a>more</a></td><td>" + desc + "</td></tr></table>"
                + "<table><tr><td></td></tr></table>"
                + "<table><tr><td>" + children + "</td></tr></table>"
                + "<table><tr><td></td></tr></table>"
                + "<table><tr><td class=\"rowdivide\">1 book 1 verse 2 occurances 2 times</td></tr>" + verses + "</table>"
                + "</td></tr></table></div></body></html>";
    }

    @Test
    public void macroImportsPeoplePagesIntoAMindMapBook() throws Exception {
        // The macro reads pages from dailyVerse/mind_maps/people/html under Downloads. It writes
        // its .db file one level up, in the people directory, which is where the test looks for
        // it.
        File html = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "dailyVerse/mind_maps/people/html");
        new File(html, "indexes").mkdirs();
        new File(html, "meta").mkdirs();
        // The links index lists two pages, which the status reports as Tot(2).
        FileUtils.writeText(new File(html, "indexes/links"), "meta/abraham_2.htm\nmeta/isaac_3.htm\n");
        // Ishmael's page is missing: the child link loads no person and adds no relation.
        FileUtils.writeText(new File(html, "meta/abraham_2.htm"), page("Abraham - Abram", "<a href=\"terah_1.htm\">Terah</a>", "<a>-</a>",
                "Father of Isaac", "<a href=\"isaac_3.htm\">Isaac</a><a href=\"ishmael_4.htm\">Ishmael</a>",
                "<tr><td colspan=\"2\">Abram</td></tr><tr><td valign=\"top\">Genesis</td><td width=\"90%\"><a>12:1</a> <a>12:4</a></td></tr>"));
        FileUtils.writeText(new File(html, "meta/isaac_3.htm"), page("Isaac", "<a href=\"abraham_2.htm\">Abraham</a>", "<a>-</a>",
                "Son of Abraham", "",
                "<tr><td colspan=\"2\">Isaac</td></tr><tr><td valign=\"top\">Genesis</td><td width=\"90%\"><a>21:3</a></td></tr>"));

        activity.findViewById(R.id.macro).performClick();
        // The macro runs in the background, so the test waits for its status to end in "Success".
        await(() -> status().endsWith("Success"));
        assertEquals("Tot(2) Ins(2) Invalid(0) Dup(0) Success", status());
        // The macro's task field is cleared once the run has finished.
        assertEquals(null, activity.macroTask);

        File[] out = html.getParentFile().listFiles((dir, name) -> name.endsWith(".db"));
        assertEquals(1, out.length);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(out[0].getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Abraham's page, abraham_2, becomes person 2. Its alias cell "Abraham - Abram" gives two
        // alias rows.
        Cursor aliases = db.rawQuery("SELECT alias FROM person_aliases WHERE person_id = 2 ORDER BY _id", null);
        assertEquals(2, aliases.getCount());
        aliases.close();
        db.close();
        // Installed as the app installs any book: its file where BookPaths puts a mind-map book.
        BookMeta mindMap = new BookMeta();
        mindMap.bookType = "app_mind_map";
        mindMap.file = "people.db";
        // The true flag lets the copy overwrite a book file already at that path.
        FileUtils.copyFile(out[0], BookPaths.getBookFile(mindMap), true);
        // The tree is read from person 2. Its next list holds the children, only Isaac (id 3).
        Passage abraham = App.getAnalytics().personPlaceDao(mindMap).getPersonTree(new ArrayList<BookMeta>(), 2);
        assertNotNull(abraham);
        assertEquals("Father of Isaac", abraham.title);
        assertEquals(1, abraham.next.size());
        assertEquals(3, abraham.next.get(0).id);
    }
}
