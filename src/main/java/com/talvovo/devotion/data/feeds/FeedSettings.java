package com.talvovo.devotion.data.feeds;

import java.util.Locale;

/**
 * The settings for the given feed. Each feed can have different settings.
 */
public class FeedSettings {
    //The feed language
    public Locale locale = Locale.getDefault();
    //The feed language code
    public String code;
    //The feed language index in list
    public int index;
    //The feed version title or code
    public String version;
    //The feed version title
    public String title;

    /**
     * Keeps the default locale. The other fields stay null or 0 until they are set.
     */
    public FeedSettings() {

    }

    /**
     * Takes every field as given, with no checks for null or range.
     */
    public FeedSettings(final Locale locale, String code, final int index, final String version, final String title) {
        this.locale = locale;
        this.code = code;
        this.index = index;
        this.version = version;
        this.title = title;
    }
}
