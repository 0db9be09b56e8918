/*
 * Shows a list with an "auto" row followed by one radio row per feed site, and routes the chosen
 * site's feed to two listeners. loadFeeds starts one load per site, and each result or error is
 * stored in a map keyed by site. A row click or onItemPicked picks the site and records it in the
 * shared ShapeStyle settings. showFeed then passes that site's stored feed, or an empty Feed if
 * none, to the feed listener before asking the details view to show the settings. onItemPicked
 * supplies settings before clicks use them, and both listeners must be set before any feed is
 * shown.
 */
package com.talvovo.devotion.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvovo.devotion.R;
import com.talvovo.devotion.data.feeds.Feed;
import com.talvovo.devotion.data.style.IntCursor;
import com.talvovo.devotion.data.style.ShapeStyle;
import com.talvovo.devotion.dailybibleverse.BibleGatewayFeed;
import com.talvovo.devotion.dailybibleverse.ChristianityFeed;
import com.talvovo.devotion.dailybibleverse.DailyBibleVerseFeed;
import com.talvovo.devotion.dailybibleverse.DailyVersesFeed;
import com.talvovo.devotion.dailybibleverse.DevotionItem;
import com.talvovo.devotion.dailybibleverse.FeedLoader;
import com.talvovo.devotion.dailybibleverse.HeartlightFeed;

import java.util.HashMap;
import java.util.Map;

public class FeedsLayout extends ListView implements ItemSelectionListener {

    /**
     * Declaration order matters: ordinals match the feedSite index stored in ShapeStyle (0
     * BibleGateway through 4 DailyVerses), and adapter rows 1 to 5 map to them.
     */
    public enum FeedSite {
        BibleGateway(R.string.site_bible_gateway, BibleGatewayFeed.defaultUrl()),
        HeartLight(R.string.site_heart_light, HeartlightFeed.defaultUrl()),
        Christianity(R.string.site_christianity, ChristianityFeed.defaultUrl()),
        TheDailyBibleVerse(R.string.site_the_daily_bible_verse, DailyBibleVerseFeed.defaultUrl()),
        DailyVerses(R.string.site_daily_verses, DailyVersesFeed.defaultUrl());

        private int stringResId;

        FeedSite(int stringResId, String feedUrl) {
            this.stringResId = stringResId;
        }

        public int getStringResId() {
            return stringResId;
        }
    }

    /**
     * A site has no entry until its load has finished or failed.
     */
    private Map<FeedSite, Feed> feeds; // may contain null (feed will show blank)
    private FeedSiteAdapter adapter;
    private ItemDetailsView effectsListener;
    private FeedSelectionListener feedListener;

    /**
     * Style whose autoFeed and feedSite fields are read and written here; it is replaced on every
     * onItemPicked.
     */
    private ShapeStyle settings;

    public FeedsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        adapter = new FeedSiteAdapter(context);
        feeds = new HashMap<>(adapter.getCount());

        setAdapter(adapter);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Row 0 is the auto row and only toggles autoFeed, leaving the selected site
                // unchanged. Rows 1 to n map to site index position - 1, so tapping row 3 stores
                // index 2 (Christianity) and selectedPosition 3.
                if (position <= 0) {
                    settings.autoFeed = !settings.autoFeed;
                    adapter.setAutoChecked(settings.autoFeed);
                } else {
                    settings.setFeedSite(position - 1);
                    adapter.setSelectedPosition(position - 1);
                }

                // For row 0, getItem returns the currently selected site, so toggling auto
                // re-shows that site's feed.
                FeedSite site = adapter.getItem(position);
                final Feed feed = feeds.get(site);

                showFeed(feed);

                // Redraws the rows so the radio checks reflect the new autoChecked and
                // selectedPosition.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onItemPicked(ShapeStyle style) {
        settings = style;
        adapter.setAutoChecked(style.autoFeed);

        Feed feed;
        // Same index-to-site mapping as the FeedSite ordinals and the adapter rows.
        switch (style.feedSite) {
            case 1:
                adapter.selectSite(FeedSite.HeartLight);
                feed = feeds.get(FeedSite.HeartLight);
                break;
            case 2:
                adapter.selectSite(FeedSite.Christianity);
                feed = feeds.get(FeedSite.Christianity);
                break;
            case 3:
                adapter.selectSite(FeedSite.TheDailyBibleVerse);
                feed = feeds.get(FeedSite.TheDailyBibleVerse);
                break;
            case 4:
                adapter.selectSite(FeedSite.DailyVerses);
                feed = feeds.get(FeedSite.DailyVerses);
                break;
            case 0:
                adapter.selectSite(FeedSite.BibleGateway);
                feed = feeds.get(FeedSite.BibleGateway);
                break;
            default:
                // unknown index: show BibleGateway without changing the selection
                feed = feeds.get(FeedSite.BibleGateway);
                break;
        }

        showFeed(feed);
    }

    /**
     * Stores a result under its site. The display is refreshed only when this is the selected
     * site; before onItemPicked has selected one, onItemPicked shows the stored result.
     */
    void putFeed(FeedSite feedSite, Feed rfeed) {
        feeds.put(feedSite, rfeed);
        // selectedPosition above 0 means a site row is selected, which keeps getSelectedSite off
        // row 0, where getItem would read sites[-1]. post queues the refresh on the view's UI
        // thread rather than running it from the loader callback.
        if (adapter.selectedPosition > 0 && adapter.getSelectedSite().equals(feedSite)) {
            post(new Runnable() {
                @Override
                public void run() {
                    onItemPicked(settings);
                }
            });
        }
    }

    /**
     * All five loads start at once and may finish in any order. On error each one stores an empty
     * Feed, so the site then shows blank instead of having no entry.
     */
    public void loadFeeds() {
        BibleGatewayFeed.startLoad(new IntCursor(true, true), new FeedLoader.LoadListener() {
            @Override
            public void onLoaded(IntCursor cursor, DevotionItem rfeed) {
                putFeed(FeedSite.BibleGateway, rfeed.source);
            }

            @Override
            public void onError(IntCursor cursor) {
                putFeed(FeedSite.BibleGateway, new Feed());
            }
        });

        HeartlightFeed.startLoad(new IntCursor(true, true), new FeedLoader.LoadListener() {
            @Override
            public void onLoaded(IntCursor cursor, DevotionItem rfeed) {
                putFeed(FeedSite.HeartLight, rfeed.source);
            }

            @Override
            public void onError(IntCursor cursor) {
                putFeed(FeedSite.HeartLight, new Feed());
            }
        });

        ChristianityFeed.startLoad(new IntCursor(true, true), new FeedLoader.LoadListener() {
            @Override
            public void onLoaded(IntCursor cursor, DevotionItem rfeed) {
                putFeed(FeedSite.Christianity, rfeed.source);
            }

            @Override
            public void onError(IntCursor cursor) {
                putFeed(FeedSite.Christianity, new Feed());
            }
        });

        DailyBibleVerseFeed.startLoad(new IntCursor(true, true), new FeedLoader.LoadListener() {
            @Override
            public void onLoaded(IntCursor cursor, DevotionItem rfeed) {
                putFeed(FeedSite.TheDailyBibleVerse, rfeed.source);
            }

            @Override
            public void onError(IntCursor cursor) {
                putFeed(FeedSite.TheDailyBibleVerse, new Feed());
            }
        });

        DailyVersesFeed.startLoad(new IntCursor(true, true), new FeedLoader.LoadListener() {
            @Override
            public void onLoaded(IntCursor cursor, DevotionItem rfeed) {
                putFeed(FeedSite.DailyVerses, rfeed.source);
            }

            @Override
            public void onError(IntCursor cursor) {
                putFeed(FeedSite.DailyVerses, new Feed());
            }
        });
    }

    /**
     * A site that is not loaded yet yields null, which becomes an empty Feed so the feed listener
     * never receives null. The feed listener is called first, then the details view with the
     * current settings.
     */
    void showFeed(Feed newFeed) {
        if (newFeed == null) {
            newFeed = new Feed();
        }

        feedListener.onFeedSelected(newFeed);
        effectsListener.showItem(settings);
    }

    public void setEffectsListener(ItemDetailsView effectsListener) {
        this.effectsListener = effectsListener;
    }

    public void setFeedsLayoutListener(FeedSelectionListener listener) {
        feedListener = listener;
    }

    /**
     * Has one leading auto row, so selectedPosition holds a row number (site index + 1), and 0
     * means no site selected yet.
     */
    public static class FeedSiteAdapter extends BaseAdapter {
        final FeedSite[] sites;
        int selectedPosition;
        boolean autoChecked;
        private Context context;

        FeedSiteAdapter(Context context) {
            sites = FeedSite.values();
            selectedPosition = 0;
            this.context = context;
        }

        @Override
        public FeedSite getItem(int position) {
            // Row 0 returns the selected site instead of a site of its own; other rows shift down
            // by one, for example row 1 gives sites[0], BibleGateway.
            return (position == 0) ? sites[selectedPosition - 1] : sites[position - 1];
        }

        FeedSite getSelectedSite() {
            return getItem(selectedPosition);
        }

        void setAutoChecked(boolean checked) {
            autoChecked = checked;
        }

        /**
         * Linear search for the site's index, which setSelectedPosition turns into a row number.
         */
        void selectSite(FeedSite site) {
            for (int i = 0; i < sites.length; i++) {
                if (sites[i] == site) {
                    setSelectedPosition(i);
                    break;
                }
            }
        }

        void setSelectedPosition(int position) {
            selectedPosition = position + 1;
        }

        @Override
        public int getCount() {
            return sites.length + 1; // include "auto" item
        }

        @Override
        public long getItemId(int position) {
            // The auto row's id is its string resource id; site rows use the enum constant's hash
            // code.
            return position == 0 ? R.string.feeds_auto : sites[position - 1].hashCode();
        }

        @Override
        public int getItemViewType(int position) {
            // Both types inflate the same layout; the separate types keep recycled auto rows and
            // site rows apart, matching getViewTypeCount.
            return position == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.widget_verse_configure_list_item_radio, parent, false);
            }

            TextView textView = convertView.findViewById(android.R.id.text1);
            CheckableLinearLayout layout = (CheckableLinearLayout) convertView;

            if (type == 1) {
                textView.setText(getItem(position).getStringResId());
                // Only the row equal to selectedPosition is checked; with selectedPosition 0 no
                // site row is checked, since site rows start at 1.
                layout.setChecked(selectedPosition == position);

            } else {
                textView.setText(R.string.feeds_auto);
                layout.setChecked(autoChecked);
            }
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }
}
