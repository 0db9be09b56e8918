package com.talvovo.devotion.data.feeds;

/**
 * The site a feed comes from, as the cards show it: its icon (drawable), title (string) and the
 * site's link (string, a URL).
 */
public class FavoriteFeed {
    public final int iconRes;
    public final int titleRes;
    public final int linkRes;

    public FavoriteFeed(int iconRes, int titleRes, int linkRes) {
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.linkRes = linkRes;
    }
}
