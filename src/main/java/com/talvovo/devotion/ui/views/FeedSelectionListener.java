package com.talvovo.devotion.ui.views;

import com.talvovo.devotion.data.feeds.Feed;

/**
 * A listener that receives feed selection events
 */

public interface FeedSelectionListener {
	/**
	 * Called with the feed the user selected.
	 */
	void onFeedSelected(Feed feed);
}
