/*
 * Tests the font pages of WidgetVerseConfigureActivity and the FontDao calls behind them. These
 * cover the Google list loaded from a local FeedServer and filtered by subset, a Google font
 * downloaded through DownloadManager and installed, remote fonts synced from the Firebase Database
 * only with a selected user and downloaded from Firebase Storage, and font files imported through
 * a picker. Downloads are finished by hand: the test writes the file to the request's destination
 * and sets the shadow request's status and sizes, then polls until the font's downloadId is back
 * to 0.
 */
package com.talvovo.devotion.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;
import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.dailybibleverse.FeedStandIn;
import com.talvovo.devotion.data.fonts.BaseFont;
import com.talvovo.devotion.data.fonts.FileFont;
import com.talvovo.devotion.data.fonts.GraceFont;
import com.talvovo.devotion.data.fonts.RemoteFont;
import com.talvovo.devotion.database.FontDao;
import com.talvovo.devotion.ui.views.CheckableLinearLayout;
import com.talvovo.devotion.ui.views.FontsLayout;
import com.talvovo.devotion.util.BookPaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.FeedServer;

/**
 * Fonts for the widget: the Google Fonts list from the stand-in server, a Google font downloaded
 * and installed, remote fonts synced for signed-in users, and font files imported by the user.
 */
@RunWith(RobolectricTestRunner.class)
public class FontPickerTest {
    /** A real font that ships with Robolectric's runtime. */
    private static final String FONT = "/fonts/NotoSansOgham-Regular.ttf";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signOut() {
        // Clears App.selection through reflection so each test starts with no user, and empties
        // the static font cache so fonts from an earlier test do not carry over.
        ReflectionHelpers.setStaticField(App.class, "selection", null);
        ((List<?>) ReflectionHelpers.getStaticField(FontDao.class, "fontCache")).clear();
    }

    /** Android 8 and later answer a file that is not a font with the default typeface. */
    @Implements(Typeface.class)
    public static class ShadowFontFileTypeface extends ShadowLegacyTypeface {
        @Implementation
        protected static Typeface createFromFile(File file) {
            // Reads the first four bytes: only the two tags in the condition reach the legacy
            // shadow's loader, and any other file, or one too short to read, gets
            // Typeface.DEFAULT, which the import test relies on to refuse notes.ttf.
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                int tag = in.readInt();
                if (tag == 0x00010000 || tag == 0x4F54544F /* OTTO */) return ShadowLegacyTypeface.createFromFile(file);
            } catch (IOException e) {
                // too short to be a font
            }
            return Typeface.DEFAULT;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls at most 200 times, sleeping 50 ms and idling the main looper each time, so about 10
     * seconds, then fails with the given message if the condition is still false.
     */
    private static void waitFor(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(what, done.getAsBoolean());
    }

    /**
     * The whole font resource as bytes; tests write these to download targets and compare
     * installed file lengths against their count.
     */
    private static byte[] font() throws IOException {
        try (InputStream in = FontPickerTest.class.getResourceAsStream(FONT)) {
            return in.readAllBytes();
        }
    }

    /**
     * loadFonts answers through a callback, so a latch holds the test up to 10 seconds; titles
     * keep the order the callback gives.
     */
    private List<String> googleFonts(String subsets) throws InterruptedException {
        final List<String> titles = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        App.getAnalytics().fontDao().loadFonts(subsets, fonts -> {
            for (RemoteFont font : fonts) titles.add(font.getTitle());
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return titles;
    }

    /**
     * Builds the configure activity for widget id 7 and lets two seconds of posted main-looper
     * work run so its pages fill.
     */
    private WidgetVerseConfigureActivity configure() {
        WidgetVerseConfigureActivity activity = Robolectric.buildActivity(WidgetVerseConfigureActivity.class,
                WidgetVerseConfigureActivity.createIntent(app, 7)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    /** The fonts page showing the given tab: 0 system, 1 Google, 2 remote, 3 files. */
    private static ListView fontTab(Activity activity, int tab) {
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.view_pager);
        // Page 2 holds the FontsLayout; the loop takes the last pager child that is one, and
        // selecting the tab changes which list the caller gets.
        pager.setCurrentItem(2, false);
        idle();
        FontsLayout fonts = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof FontsLayout) fonts = (FontsLayout) pager.getChildAt(i);
        }
        ((TabLayout) fonts.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        idle();
        return fonts.findViewById(android.R.id.list);
    }

    /**
     * Position of the first font with this title, or -1; null items are skipped.
     */
    private static int row(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            BaseFont font = (BaseFont) list.getAdapter().getItem(i);
            if (font != null && title.equals(font.getTitle())) return i;
        }
        return -1;
    }

    @Test
    public void googleListLoadsFromTheStandInFilteredBySubset() throws Exception {
        // The first load runs while the server is up and gives the two latin fonts; the loads
        // after it closes must come from data kept by this one.
        try (FeedServer server = FeedStandIn.start("fonts-standin")) {
            assertEquals(List.of("Alpha Sans", "Gamma Mono"), googleFonts("latin"));
        }
        // The subset filter works on the kept list, and an empty string gives all three fonts.
        assertEquals(List.of("Beta Serif", "Gamma Mono"), googleFonts("cyrillic, greek"));
        assertEquals(List.of("Alpha Sans", "Beta Serif", "Gamma Mono"), googleFonts(""));
    }

    @Test
    public void aPickedGoogleFontDownloadsInstallsAndApplies() throws Exception {
        WidgetVerseConfigureActivity activity;
        ListView list;
        // The server only has to answer while the Google tab loads its list; the download is
        // completed by hand later.
        try (FeedServer server = FeedStandIn.start("fonts-standin")) {
            activity = configure();
            list = fontTab(activity, 1);
            final ListView google = list;
            waitFor("Google list", () -> row(google, "Alpha Sans") >= 0);
        }
        // Queuing one unrelated request first uses up id 0, so the font's real download gets an id
        // above 0, and a downloadId of 0 can mean none.
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // the system numbers downloads from 1, Robolectric from 0
        manager.enqueue(new DownloadManager.Request(Uri.parse("https://example.org/other")));
        int row = row(list, "Alpha Sans");
        RemoteFont font = (RemoteFont) list.getAdapter().getItem(row);
        // a failed download stops its spinner, and the font can be picked again
        list.performItemClick(null, row, row);
        idle();
        // Marking the shadow request failed makes the app clear the font's downloadId, which
        // waitFor polls for.
        shadowOf(shadowOf(manager).getRequest(font.downloadId)).setStatus(DownloadManager.STATUS_FAILED);
        waitFor("failed download cleared", () -> font.downloadId == 0);
        list.performItemClick(null, row, row);
        idle();
        // The second click queues a fresh download, and fontType stays -1 while the font is not
        // yet installed.
        assertTrue("download queued", font.downloadId > 0);
        assertEquals(-1, activity.style.fontType);

        // the system completes the download
        DownloadManager.Request request = shadowOf(manager).getRequest(font.downloadId);
        // The destination comes from the request the app built; the font bytes are written there
        // as the system would.
        File target = new File(shadowOf(request).getDestination().getPath());
        target.getParentFile().mkdirs();
        byte[] bytes = font();
        Files.write(target.toPath(), bytes);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(request).setTotalSize(bytes.length);
        shadowOf(request).setBytesSoFar(bytes.length);

        // The installed copy is expected under the Google fonts directory, with the title's spaces
        // removed in both folder and file name.
        File installed = new File(BookPaths.getGoogleFontsDir(), "AlphaSans/AlphaSans-Regular.ttf");
        // Installed means downloadId back to 0 and a copy of the same length as the bytes written.
        waitFor("installed", () -> font.downloadId == 0 && installed.length() == bytes.length);
        list.performItemClick(null, row, row);
        idle();
        // Applying the installed font gives fontType 1, the Google tab's index, as remote fonts
        // give 2 and file fonts 3 below.
        assertEquals(1, activity.style.fontType);
        assertEquals("Alpha Sans", activity.style.getFont().getTitle());
    }

    /** Puts the remote font "Grace Script" (file en/GraceScript.ttf) in the Firebase Database stand-in. */
    private static void addGraceScript() {
        // The map is written to fonts/grace-script, and that node name comes back as the synced
        // font's key.
        Map<String, Object> remote = new HashMap<>();
        remote.put("title", "Grace Script");
        remote.put("path", "en/GraceScript.ttf");
        remote.put("enabled", true);
        remote.put("subset", "latin");
        remote.put("language", "en");
        remote.put("author", "A. Author");
        FirebaseDatabase.getInstance().getReference("fonts/grace-script").setValue(remote);
        idle();
    }

    @Test
    public void remoteFontsSyncOnlyWhenSignedIn() throws Exception {
        addGraceScript();
        WidgetVerseConfigureActivity activity = configure();
        FontDao fonts = App.getAnalytics().fontDao();

        // With no selection, sign-in success does not sync, so no font is enabled locally.
        activity.onSignInSucceeded();
        idle();
        assertTrue(fonts.queryEnabled().isEmpty());

        // Once a user is selected, the same call brings in fonts/grace-script, and the remote tab
        // lists it at position 0.
        App.setSelection("user-1", 1);
        activity.onSignInSucceeded();
        idle();
        List<GraceFont> synced = fonts.queryEnabled();
        assertEquals(1, synced.size());
        assertEquals("grace-script", synced.get(0).key);
        ListView list = fontTab(activity, 2);
        assertEquals(0, row(list, "Grace Script"));
    }

    @Test
    public void aPickedRemoteFontDownloadsFromStorageInstallsAndApplies() throws Exception {
        addGraceScript();
        // The file is uploaded to Firebase Storage at the font's path under fonts/, so the
        // download later has content to fetch.
        File uploaded = new File(app.getCacheDir(), "GraceScript.ttf");
        byte[] bytes = font();
        Files.write(uploaded.toPath(), bytes);
        UploadTask upload = FirebaseStorage.getInstance().getReference().child("fonts/en/GraceScript.ttf")
                .putFile(Uri.fromFile(uploaded));
        waitFor("uploaded", upload::isSuccessful);
        App.setSelection("user-1", 1);
        WidgetVerseConfigureActivity activity = configure();
        activity.onSignInSucceeded();
        idle();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(new DownloadManager.Request(Uri.parse("https://example.org/other"))); // ids from 1
        ListView list = fontTab(activity, 2);
        GraceFont font = (GraceFont) list.getAdapter().getItem(0);
        list.performItemClick(null, 0, 0);
        // The click queues the download without the test driving it, so the test polls until a
        // downloadId appears.
        waitFor("download queued", () -> font.downloadId > 0);
        DownloadManager.Request request = shadowOf(manager).getRequest(font.downloadId);
        // The expected URL is the Storage media URL for the object, with the slashes of
        // fonts/en/GraceScript.ttf written as %2F.
        String url = "https://firebasestorage.googleapis.com/v0/b/devotion/o/fonts%2Fen%2FGraceScript.ttf?alt=media";
        assertEquals(url, shadowOf(request).getUri().toString());

        // the system fetches the url (from the stand-in server) to the request's destination
        File target = new File(shadowOf(request).getDestination().getPath());
        target.getParentFile().mkdirs();
        // A FeedServer over the local storage folder answers the URL while the test copies its
        // content to the destination.
        try (FeedServer server = FeedStandIn.start(new File(app.getFilesDir(), "firebase/storage"));
             InputStream in = new URL(url).openStream()) {
            Files.copy(in, target.toPath());
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(request).setTotalSize(bytes.length);
        shadowOf(request).setBytesSoFar(bytes.length);

        waitFor("installed", () -> font.downloadId == 0 && font.getLocalFile().length() == bytes.length);
        list.performItemClick(null, 0, 0);
        idle();
        // fontType 2 marks a remote font.
        assertEquals(2, activity.style.fontType);
        assertEquals("Grace Script", activity.style.getFont().getTitle());
    }

    /**
     * Opens the files tab, clicks the add row, answers request code 91 with the permission
     * granted, checks that the app started a chooser wrapping ACTION_GET_CONTENT, and returns the
     * file's URI as a successful result.
     */
    private void importFile(WidgetVerseConfigureActivity activity, File file) {
        ListView files = fontTab(activity, 3);
        files.performItemClick(null, 0, 0); // the "add" row
        idle();
        String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        activity.onRequestPermissionsResult(91, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    @Test
    @Config(shadows = ShadowFontFileTypeface.class)
    public void anImportedFontIsAddedAndSelectedAndOtherFilesAreRefused() throws Exception {
        // The permission is granted up front as well as in the answer importFile gives.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WidgetVerseConfigureActivity activity = configure();
        // A text file with a .ttf name: the shadow gives it the default typeface, so the import
        // must fail with a toast, copy nothing and leave fontType at -1.
        File notes = new File(app.getCacheDir(), "notes.ttf");
        Files.write(notes.toPath(), "not a font".getBytes());
        importFile(activity, notes);
        assertEquals(app.getString(R.string.msg_font_import_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(BookPaths.getCustomDir(), "notes.ttf").exists());
        assertEquals(-1, activity.style.fontType);

        File ogham = new File(app.getCacheDir(), "Ogham.ttf");
        Files.write(ogham.toPath(), font());
        importFile(activity, ogham);
        // A real font is copied into the custom directory under its own name and selected as
        // fontType 3 with the copy's path.
        File copy = new File(BookPaths.getCustomDir(), "Ogham.ttf");
        assertTrue(copy.exists());
        assertEquals(3, activity.style.fontType);
        assertEquals(copy.getPath(), ((FileFont) activity.style.getFont()).getPath());
        ListView files = fontTab(activity, 3);
        // Row 0 is the add row, so the imported font is at 1 and its list item shows as checked.
        assertEquals(1, row(files, "Ogham"));
        CheckableLinearLayout checked = (CheckableLinearLayout) files.getAdapter().getView(1, null, files);
        assertTrue(checked.isChecked());
    }
}
