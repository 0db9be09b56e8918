package com.talvovo.devotion.util;

import com.talvovo.devotion.data.fonts.NamedFont;

import java.util.ArrayList;
import java.util.List;

/**
 * The font families every Android system provides, offered as built-in fonts.
 */
public final class DefaultFonts {

    private static final String[] FAMILIES = {
            "sans-serif", "sans-serif-light", "sans-serif-medium", "sans-serif-condensed",
            "serif", "monospace", "casual", "cursive", "sans-serif-smallcaps"
    };

    private DefaultFonts() {
    }

    /**
     * Size and line spacing are left unset (0), so callers apply their own defaults.
     */
    public static List<NamedFont> getOptions() {
        List<NamedFont> options = new ArrayList<>(FAMILIES.length);
        for (String family : FAMILIES) {
            options.add(new NamedFont(family, 0, 0, ""));
        }
        return options;
    }
}
