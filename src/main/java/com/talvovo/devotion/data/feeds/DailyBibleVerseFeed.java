package com.talvovo.devotion.data.feeds;

import com.talvovo.devotion.R;

/**
 * An encapsulation of the settings used to fill the DBV feed
 *
 */
public class DailyBibleVerseFeed extends FavoriteFeed {
    //The settings
    private FeedSettings settings;
    private Feed config;

    /**
     * Passes its icon, title and link resources to FavoriteFeed. The config and settings are held
     * as given, with no copy.
     */
    public DailyBibleVerseFeed(Feed config, FeedSettings settings) {
        super(R.drawable.fav_dbv, R.string.site_the_daily_bible_verse,
                R.string.site_the_daily_bible_verse_link);
        this.config = config;
        this.settings = settings;
    }

    public FeedSettings getSettings() {
        return settings;
    }

    public Feed getConfig() {
        return config;
    }
}
