package com.talvovo.devotion.util;

/**
 * Null-safe string tests and the display form of names taken from file names.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * File-name stem to display name: "john_the-baptist" becomes "John The Baptist".
     */
    public static String formatName(String name) {
        if (isEmpty(name)) {
            return name;
        }
        StringBuilder sb = new StringBuilder(name.length());
        boolean nextUpper = true;
        for (char c : name.replace('_', ' ').replace('-', ' ').trim().toCharArray()) {
            if (Character.isWhitespace(c)) {
                nextUpper = true;
            } else if (nextUpper) {
                c = Character.toTitleCase(c);
                nextUpper = false;
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
