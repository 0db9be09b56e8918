package com.talvovo.devotion.repository;

import com.talvovo.devotion.dailybibleverse.FeedLoader;
import com.talvovo.devotion.data.feeds.Feed;

/**
 * The verse of the day the widgets show, by site (0 Bible Gateway, 1 Heartlight, 2
 * Christianity, 3 The Daily Bible Verse, 4 Daily Verses).
 */
public final class FeedRepository {

    private FeedRepository() {
    }

    /**
     * The cached verse of that site, null when none has been fetched yet. Reads only the cache,
     * so it may run on the main thread.
     */
    public static Feed getFeed(int site) {
        return FeedLoader.loadByType(site);
    }
}
