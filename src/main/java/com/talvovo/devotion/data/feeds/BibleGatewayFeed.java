package com.talvovo.devotion.data.feeds;

import com.talvovo.devotion.R;

/**
 * An encapsulation of the settings used to fill the bible gateway feed
 *
 */
public class BibleGatewayFeed extends FavoriteFeed {
    private Feed config;

    /**
     * Passes its icon, title and link resources to FavoriteFeed and holds the config as given.
     */
    public BibleGatewayFeed(Feed config) {
        super(R.drawable.fav_bible_gateway, R.string.site_bible_gateway,
                R.string.site_bible_gateway_link);
        this.config = config;
    }

    public Feed getConfig() {
        return config;
    }
}
