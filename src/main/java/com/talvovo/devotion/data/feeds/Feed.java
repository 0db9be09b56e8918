package com.talvovo.devotion.data.feeds;

import java.util.Locale;

/**
 * A verse of the day as a feed gave it, cached as JSON in the feeds dir. All fields stay null
 * (standalone false) in a new Feed().
 */
public class Feed {
    public Locale locale;
    // right-to-left text
    public boolean standalone;
    public String languageCode;
    public String version;
    public String text;
    public String reference;
    public String versionCode;
    // the short notice for the widget
    public String widgetCopyright;
    public String copyright;
    public String link;

    public Feed() {
    }

    public Feed(Locale locale, boolean standalone, String languageCode, String version, String text, String reference,
                String versionCode, String widgetCopyright, String copyright, String link) {
        this.locale = locale;
        this.standalone = standalone;
        this.languageCode = languageCode;
        this.version = version;
        this.text = text;
        this.reference = reference;
        this.versionCode = versionCode;
        this.widgetCopyright = widgetCopyright;
        this.copyright = copyright;
        this.link = link;
    }
}
