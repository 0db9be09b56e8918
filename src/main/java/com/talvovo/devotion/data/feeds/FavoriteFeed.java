package com.talvovo.devotion.data.feeds;

/**
 * The site a feed comes from, as the cards show it: its icon (drawable), title (string) and the
 * site's link (string, a URL).
 */
public class FavoriteFeed {
    public final int kind;
    public final int position;
    public final int header;

    public FavoriteFeed(int iconRes, int titleRes, int linkRes) {
        this.kind = iconRes;
        this.position = titleRes;
        this.header = linkRes;
    }
}
