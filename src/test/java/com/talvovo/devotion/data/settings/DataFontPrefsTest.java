/*
 * Saves a GraceFont inside a ShapeStyle under the version key BIB-ENG-KJV with
 * AppPrefs.FontPrefs.saveFont, then reads it back with getFont under the same key and checks its
 * key, path, subset and size. It also checks that the title comes back as "Open Sans" for the name
 * "open-sans".
 */
package com.talvovo.devotion.data.settings;

import static org.junit.Assert.assertEquals;

import com.talvovo.devotion.App;
import com.talvovo.devotion.data.fonts.GraceFont;
import com.talvovo.devotion.data.style.ShapeStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A version's chosen font is kept in the preferences and comes back as the same font.
 */
@RunWith(RobolectricTestRunner.class)
public class DataFontPrefsTest {

    @Test
    public void graceFontComesBackWithItsKeyAndTitle() {
        // Only the call matters here and its result is dropped; it runs before the preferences are
        // touched.
        App.getInstance();
        ShapeStyle style = new ShapeStyle();
        style.setFont(new GraceFont("open-sans", 18, 1.2f, "-Lfont1", "en/OpenSans.ttf", "en", "latin"));
        AppPrefs.FontPrefs.saveFont("BIB-ENG-KJV", style);

        GraceFont font = (GraceFont) AppPrefs.FontPrefs.getFont("BIB-ENG-KJV");
        assertEquals("-Lfont1", font.key);
        assertEquals("Open Sans", font.getTitle());
        assertEquals("en/OpenSans.ttf", font.path);
        assertEquals("latin", font.subset);
        // getSize is called with 0 and must give back the 18 passed to the constructor, within a
        // tolerance of 0.01.
        assertEquals(18, font.getSize(0), 0.01);
    }
}
