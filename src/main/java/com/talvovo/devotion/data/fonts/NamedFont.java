/*
 * Font named by a system family name, which also serves as its title, with a fallback string
 * stored beside it.
 */
package com.talvovo.devotion.data.fonts;

import android.graphics.Typeface;

public class NamedFont extends BaseFont {
    private final String family;
    private final String fallback;

    public NamedFont(String family, float size, float lineSpacing, String fallback) {
        super(family, size, lineSpacing);
        this.family = family;
        this.fallback = fallback;
    }

    public final String getFamily() {
        return family;
    }

    public final String getFallback() {
        return fallback;
    }

    @Override
    public Typeface getTypeface() {
        // Builds a new normal-style Typeface from the family on every call, with no caching; an
        // exception is logged and yields null, which makes available() false.
        try {
            return Typeface.create(getFamily(), Typeface.NORMAL);
        } catch (Exception e) {
            timber.log.Timber.e(e);
            return null;
        }
    }
}
