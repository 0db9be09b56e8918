package com.talvovo.devotion.data.feeds;

import com.talvovo.devotion.R;

/**
 * An encapsulation of the settings used to fill the christianity feed
 *
 */
public class ChristianityFeed extends FavoriteFeed {
    //The settings
    private FeedSettings settings;
    private Feed config;

    /**
     * Passes its icon, title and link resources to FavoriteFeed and keeps the config. Settings are
     * not taken here.
     */
    public ChristianityFeed(Feed config) {
        super(R.drawable.fav_christianity, R.string.site_christianity,
                R.string.site_christianity_link);
        this.config = config;
    }

    public FeedSettings getSettings() {
        return settings;
    }

    public Feed getConfig() {
        return config;
    }
}
