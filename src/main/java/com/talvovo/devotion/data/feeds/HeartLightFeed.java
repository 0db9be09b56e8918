package com.talvovo.devotion.data.feeds;

import com.talvovo.devotion.R;

/**
 * An encapsulation of the settings used to fill the heart light feed
 *
 */
public class HeartLightFeed extends FavoriteFeed {
    //The settings
    private FeedSettings settings;
    private Feed config;

    /**
     * Passes its icon, title and link resources to FavoriteFeed. The config and settings are held
     * as given, with no copy.
     */
    public HeartLightFeed(Feed config, FeedSettings settings) {
        super(R.drawable.fav_heart_light, R.string.site_heart_light,
                R.string.site_heart_light_link);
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
