/*
 * Builds the display model for one devotion card, either from a parsed verse or from cached
 * devotion settings. The verse constructor derives passage and verse links, a plain description
 * and a rich title whose reference line is aligned to the opposite edge. The settings constructor
 * keeps only the header, heading and link, plus a title with its hyperlinks removed. Both resolve
 * headerUri from the favorite's string resource through the application instance.
 */
package com.talvovo.devotion.dailybibleverse;

import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.URLSpan;

import com.talvovo.devotion.App;
import com.talvovo.devotion.data.feeds.FavoriteFeed;
import com.talvovo.devotion.data.feeds.Feed;
import com.talvovo.devotion.data.feeds.FeedSettings;
import com.talvovo.devotion.util.HtmlUtils;

import java.util.Locale;

public class DevotionItem {

    public final int iconRes;
    public final int titleRes;
    public final Uri headerUri;
    public final Uri link;
    public final boolean rtl;
    private final String verseText;
    private final String reference;
    public final Feed source;
    public Uri referenceUri;
    public final Spanned heading;
    private final SpannableString titleText;
    public String title;
    public String description;
    public final String versionCode;
    public String version;
    public Uri verseUri;

    public DevotionItem(FavoriteFeed favorite, Feed feed) {
        this.source = feed;
        this.iconRes = favorite.iconRes;
        this.titleRes = favorite.titleRes;
        this.headerUri = Uri.parse(App.getInstance().getString(favorite.linkRes));
        this.rtl = feed.standalone;
        this.version = null;
        this.verseText = feed.text;
        this.reference = feed.reference;
        this.versionCode = feed.versionCode;
        // With a blank reference, referenceUri, title, description and verseUri stay null.
        if (!org.jsoup.internal.StringUtil.isBlank(reference)) {
            this.referenceUri = biblegatewayPassageUri(feed);
            this.title = feed.reference;
            // Verse HTML is flattened to text first: "For God so loved" with "John 3:16" and "KJV"
            // yields "For God so loved - John 3:16 (KJV)".
            this.description = String.format("%s - %s (%s)",
                    HtmlUtils.fromHtml(feed.text), feed.reference, feed.versionCode);
            this.verseUri = verseUri(feed);
        }
        this.heading = HtmlUtils.fromHtml(String.format("<u>%s</u>", feed.copyright));
        // "&amp;" is decoded so the query parses: "a?x=1&amp;y=2" becomes "a?x=1&y=2".
        this.link = Uri.parse(feed.link.replaceAll("&amp;", "&"));
        this.titleText = buildTitle();
    }

    public DevotionItem(FavoriteFeed favorite, FeedSettings settings) {
        this.source = null;
        this.iconRes = favorite.iconRes;
        this.titleRes = favorite.titleRes;
        this.headerUri = Uri.parse(App.getInstance().getString(favorite.linkRes));
        this.rtl = false;
        this.version = settings.code;
        this.verseText = null;
        this.reference = null;
        this.versionCode = null;
        // settings.index is a string resource id; its text serves both as the reference link and,
        // unchanged, as the description.
        this.referenceUri = Uri.parse(App.getInstance().getString(settings.index));
        this.title = null;
        this.description = referenceUri.toString();
        this.verseUri = null;
        this.heading = HtmlUtils.fromHtml(String.format("<u>%s</u>", settings.version));
        this.link = Uri.parse(settings.title.replaceAll("&amp;", "&"));
        this.titleText = stripLinks(settings.code);
    }

    /**
     * Searches with the reference up to its first colon, or up to its first space when no colon
     * appears after position 0. For example, "John 3:16" searches "John 3" and "Jude 5" searches
     * "Jude". A reference with neither separator makes substring throw.
     */
    public static Uri biblegatewayPassageUri(final Feed feed) {
        String reference = feed.reference;
        int pos = reference.indexOf(reference.indexOf(":") <= 0 ? " " : ":");
        String book = reference.substring(0, pos);
        return Uri.parse(String.format("https://www.biblegateway.com/passage/?search=%s&version=%s",
                book, feed.version));
    }

    /**
     * Returns null for ranges or lists such as "John 3:16-18" or "John 3:16,18", so only
     * single-verse references get a verse link, built from the language code and the raw
     * reference.
     */
    public static Uri verseUri(final Feed feed) {
        return feed.reference.contains("-") || feed.reference.contains(",") ? null : Uri.parse(String.format(
                "https://www.biblegateway.com/verse/%s/%s", feed.languageCode, feed.reference));
    }

    /**
     * Renders the HTML and removes every link span while keeping other styling, so the text shows
     * without clickable links; the final copy is a new SpannableString built from the working
     * Spannable.
     */
    private SpannableString stripLinks(final String message) {
        final Spanned result = HtmlUtils.fromHtml(message);
        final Spannable s = new SpannableString(result);
        final URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            s.removeSpan(span);
        }
        return new SpannableString(s);
    }

    /**
     * Renders the verse, a break and the bold "reference (version code)" as one span, then aligns
     * the part after the verse to the opposite edge. The offsets come from rendering verse and
     * bracket separately: the span starts one character past the verse's rendered length, taken as
     * the break, and covers the bracket's rendered length.
     */
    private SpannableString buildTitle() {
        final String bracketedReference =
                String.format(Locale.getDefault(), "<b>%s (%s)</b>", this.reference, this.versionCode);
        final Spanned source =
                HtmlUtils.fromHtml(
                        String.format(Locale.getDefault(), "%s <br/>%s", this.verseText, bracketedReference));

        final Spanned verse = HtmlUtils.fromHtml(this.verseText);
        final Spanned version = HtmlUtils.fromHtml(bracketedReference);
        SpannableString result = new SpannableString(source);

        result.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE),
                verse.length() + 1,
                verse.length() + 1 + version.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return result;
    }

    public SpannableString getTitle() {
        return titleText;
    }

}
