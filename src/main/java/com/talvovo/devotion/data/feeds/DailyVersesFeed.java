package com.talvovo.devotion.data.feeds;

import com.talvovo.devotion.R;

/**
 * An encapsulation of the settings used to fill the daily verses feed
 *
 */
public class DailyVersesFeed extends FavoriteFeed {
    private Feed config;

    /**
     * Passes its icon, title and link resources to FavoriteFeed and holds the config as given.
     */
    public DailyVersesFeed(Feed config) {
        super(R.drawable.fav_daily_verses, R.string.site_daily_verses,
                R.string.site_daily_verses_link);
        this.config = config;
    }

    public Feed getConfig() {
        return config;
    }
}
