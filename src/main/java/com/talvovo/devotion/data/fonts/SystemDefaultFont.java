/*
 * Font that uses the platform default normal Typeface, titled "DEFAULT" with an empty fallback.
 */
package com.talvovo.devotion.data.fonts;

import android.graphics.Typeface;

public class SystemDefaultFont extends NamedFont {

    public SystemDefaultFont(float size, float lineSpacing) {
        super("DEFAULT", size, lineSpacing, "");
    }

    @Override
    public Typeface getTypeface() {
        return Typeface.defaultFromStyle(Typeface.NORMAL);
    }
}
