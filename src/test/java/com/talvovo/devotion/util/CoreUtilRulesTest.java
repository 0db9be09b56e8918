/*
 * Robolectric tests of the util helpers, each calling one helper directly and checking its result:
 * book codes and ids, stream and asset copying, storage paths, tint states, theme changes,
 * permission state and name formatting. The tests share process-wide state through App, BookCodes'
 * static maps and the default shared preferences. One test clears those maps by reflection so that
 * BookCodes starts from nothing.
 */
package com.talvovo.devotion.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.widget.ImageView;

import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.permissions.PermissionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

/**
 * Rules the util jobs rest on: book ids, storage layout, asset and stream copy, tint states, theme
 * checks and permission markers.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreUtilRulesTest {

    @Test
    public void bookCodesGiveEachBookItsOwnId() {
        // GEN is 1, JHN 43 and REV 66, while 2MA is 74 and 1ES 75. getAllCodes maps an id back to
        // its code. An unknown code gets id 0 and the fallback icon gospels_notext, and null
        // counts as no book.
        BookCodes codes = App.getBookCodes();
        assertEquals(1, codes.getBookId("GEN"));
        assertEquals(43, codes.getBookId("JHN"));
        assertEquals(66, codes.getBookId("REV"));
        // 2 Maccabees and 1 Esdras must not share an id
        assertEquals(74, codes.getBookId("2MA"));
        assertEquals(75, codes.getBookId("1ES"));
        assertEquals(76, codes.getBookId("MAN"));
        assertEquals("2MA", codes.getAllCodes().get(74));
        assertEquals(81, codes.getAllCodes().size());
        assertEquals(0, codes.getBookId("XYZ"));
        assertFalse(codes.isBook(null));
        assertEquals(R.drawable.history, codes.getBookIcon("2MA"));
        assertEquals(R.drawable.gospels_notext, codes.getBookIcon("XYZ"));
    }

    @Test
    public void bookIdsAreKnownWhicheverSectionIsListedFirst() {
        // as at process start: nothing built yet
        for (String name : new String[]{"idByCode", "codesById", "otCodesById", "deuterocanonCodesById", "ntCodesById"}) {
            // Each named static field of BookCodes is read by reflection and cleared, whether it
            // is a Map or a SparseArray. Asking for the New Testament codes first must then still
            // fill the ids of the other sections.
            Object map = ReflectionHelpers.getStaticField(BookCodes.class, name);
            if (map instanceof Map) ((Map<?, ?>) map).clear(); else ((SparseArray<?>) map).clear();
        }
        BookCodes codes = App.getBookCodes();
        assertEquals(27, codes.getNewTestamentCodes().size());
        assertEquals(1, codes.getBookId("GEN"));
        assertTrue(codes.isBook("TOB"));
        assertEquals(81, codes.getAllCodes().size());
    }

    @Test
    public void aCopyStopsWhenAskedAlsoWithoutAKnownSize() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // For an empty stream with a listener answering false, copyStream gives false. With a
        // listener answering true, both bytes are copied and it gives true.
        assertFalse(FileUtils.copyStream(new ByteArrayInputStream(new byte[0]), out, (read, total) -> false));
        assertTrue(FileUtils.copyStream(new ByteArrayInputStream(new byte[]{1, 2}), out, (read, total) -> true));
        assertEquals(2, out.size());
    }

    @Test
    public void aPermissionCountsAsRefusedOnlyOnceItWasAskedFor() {
        ThemedActivity activity = Robolectric.buildActivity(ThemedActivity.class).setup().get();
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // checked twice, e.g. on two resumes, before any request
        assertEquals(0, PermissionHelper.checkPermission(activity, storage));
        assertEquals(0, PermissionHelper.checkPermission(activity, storage));
        assertTrue(PermissionHelper.requestPermission(activity, storage, 91));
        assertEquals(-1, PermissionHelper.checkPermission(activity, storage));
    }

    @Test
    public void bookFilesFollowTheirTypeDirectory() {
        BookMeta kjv = BookMeta.getKJV();
        String root = BookPaths.getStorageRoot();
        // KJV lies under bibles/en/en_kjv below the storage root. Setting its bookType to crs_ref
        // moves it to cross_refs/en_kjv, and the cross_refs folder then holds a .nomedia file.
        assertEquals(new File(root, "bibles/en/en_kjv"), BookPaths.getBookFile(kjv));
        assertEquals("bibles/en/en_kjv", BookPaths.getBookPath(kjv));
        kjv.bookType = "crs_ref";
        assertEquals(new File(root, "cross_refs/en_kjv"), BookPaths.getBookFile(kjv));
        assertTrue(new File(root, "cross_refs/.nomedia").exists());
    }

    @Test
    public void assetCopyKeepsAFileThatHasContent() throws Exception {
        File dir = new File(App.getInstance().getFilesDir(), "copy");
        // copyAssetToFile returns the path it wrote. A second copy onto a file with content leaves
        // that file as it is, so the text kept survives. Once the file is deleted, copying again
        // restores the asset's original length.
        String path = AssetUtils.copyAssetToFile("bibles/en/en_kjv", dir.getPath(), "kjv");
        long size = new File(path).length();
        assertTrue(size > 0);
        FileUtils.writeText(new File(path), "kept");
        AssetUtils.copyAssetToFile("bibles/en/en_kjv", dir.getPath(), "kjv");
        assertEquals("kept", FileUtils.readFileText(new File(path)));
        new File(path).delete();
        AssetUtils.copyAssetToFile("bibles/en/en_kjv", dir.getPath(), "kjv");
        assertEquals(size, new File(path).length());
    }

    @Test
    public void tintShowsTheSecondColourWhenDisabledOrChecked() {
        ImageView view = new ImageView(App.getInstance());
        // The first colour is used in the enabled state. With no state, or with enabled and
        // checked together, the second colour wins.
        ViewUtils.tintImage(view, Color.BLUE, Color.GRAY);
        android.content.res.ColorStateList tint = view.getImageTintList();
        assertEquals(Color.BLUE, tint.getColorForState(new int[]{android.R.attr.state_enabled}, 0));
        assertEquals(Color.GRAY, tint.getColorForState(new int[]{}, 0));
        assertEquals(Color.GRAY, tint.getColorForState(
                new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, 0));
    }

    /**
     * Applies the theme before super.onCreate, because a theme set after the window is created
     * does not take effect. Used by the theme and permission tests.
     */
    public static class ThemedActivity extends android.app.Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            ThemeUtils.applyThemeNoActionBar(this);
            super.onCreate(savedInstanceState);
        }
    }

    @Test
    public void themeIsRecreatedOnlyWhenTheStoredThemeChanges() {
        // commit writes synchronously, so the stored theme is in place before the activity is
        // built.
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                .putBoolean("opt_theme_light", true).commit();
        ThemedActivity activity = Robolectric.buildActivity(ThemedActivity.class).setup().get();
        Handler handler = new Handler(Looper.getMainLooper());
        assertFalse(ThemeUtils.isDarkTheme());
        // With the stored theme unchanged, nothing is recreated and the call returns false. After
        // opt_theme_dark is set to true, the same call returns true.
        assertFalse(ThemeUtils.recreateIfThemeChanged(activity, handler, false));
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                .putBoolean("opt_theme_dark", true).commit();
        assertTrue(ThemeUtils.recreateIfThemeChanged(activity, handler, false));
    }

    @Test
    public void namesFromFileStemsAreTitleCased() {
        // Underscores and hyphens become spaces and each word starts upper case. A string of only
        // whitespace is blank but not empty.
        assertEquals("John The Baptist", StringUtils.formatName("john_the-baptist"));
        assertTrue(StringUtils.isBlank(" \t"));
        assertFalse(StringUtils.isEmpty(" "));
    }
}
