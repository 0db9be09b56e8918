/*
 * Common base for the reader's font choices: it holds a raw title, a size and a line spacing, and
 * subclasses supply the Typeface. Callers read size and spacing through getters that fall back to
 * a caller default when the stored value is not positive. The display form of the title is built
 * from the raw one on first use.
 */
package com.talvovo.devotion.data.fonts;

import android.graphics.Typeface;

import com.google.firebase.database.Exclude;

public abstract class BaseFont  {

    @Exclude protected float lineSpacing = 0;
    @Exclude protected float size = 0;
    @Exclude private String displayTitle = "";
    protected String title = "";

    BaseFont() {}

    BaseFont(String title, float size, float lineSpacing) {
        this.title = title;
        this.size = size;
        this.lineSpacing = lineSpacing;
    }

    @Exclude
    private static String toTitleCase(String givenString) {
        // Upper-cases the first character after each space character and leaves the rest
        // unchanged, so "my font" becomes "My Font".
        StringBuilder sb = new StringBuilder();
        boolean nextTitleCase = true;

        for (char c : givenString.toCharArray()) {
            if (Character.isSpaceChar(c)) {
                nextTitleCase = true;
            } else if (nextTitleCase) {
                c = Character.toTitleCase(c);
                nextTitleCase = false;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    @Exclude
    public float getLineSpacing(float defaultFloat) {
        // Zero or negative means unset: with lineSpacing 0 and a default of 1.2 the result is 1.2.
        return lineSpacing > 0 ? lineSpacing : defaultFloat;
    }

    @Exclude
    public float getSize(float defaultFloat) {
        return size > 0 ? size : defaultFloat;
    }

    @Exclude
    public void setSize(float size) {
        this.size = size;
    }

    @Exclude
    public void setLIneSpacing(float lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public final String getTitle() {
        // Built once and then cached; "open-sans_bold" becomes "Open Sans Bold".
        if (org.jsoup.internal.StringUtil.isBlank(displayTitle)) {
            displayTitle = title.replace("-", " ");
            displayTitle = displayTitle.replace("_", " ");
            displayTitle = toTitleCase(displayTitle);
        }
        return displayTitle;
    }

    @Exclude
    public boolean available() {
        // True only when the subclass yields a Typeface, so for file-backed fonts this call
        // triggers the load.
        return getTypeface() != null;
    }

    @Exclude
    public abstract Typeface getTypeface();

    public boolean equals(BaseFont font) {
        return title.equals(font.title);
    }
}
