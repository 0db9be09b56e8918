package com.talvovo.devotion.ui.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talvovo.devotion.R;
import com.talvovo.devotion.dailybibleverse.DevotionItem;
import com.talvovo.devotion.data.feeds.BibleGatewayFeed;
import com.talvovo.devotion.data.feeds.Feed;
import com.talvovo.devotion.data.feeds.FeedSettings;
import com.talvovo.devotion.data.feeds.HeartLightFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/**
 * The verse and devotion cards show a DevotionItem as the loaders build it, and their links open.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedCardsTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own activity and its
     * own queue of started intents.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    private String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /**
     * Each call takes the next intent from the queue, so one click is read back per call.
     */
    private Intent clicked(View card, int id) {
        card.findViewById(id).performClick();
        // lets ButterKnife's debounce take the next click
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void votdCardShowsTheVerseAndOpensItsLinks() {
        Feed feed = new Feed(Locale.US, false, "EN", "NIV", "For God so loved the world.", "John 3:16", "NIV",
                "BibleGateway.com", "Verse of the Day", "https://www.biblegateway.com/usage/votd/");
        VotdCard card = new VotdCard(activity, null);
        // The item pairs the feed with the BibleGatewayFeed wrapping it, and the card shows the
        // Bible Gateway icon and title for it.
        card.setData(new DevotionItem(new BibleGatewayFeed(feed), feed));

        assertEquals(R.drawable.fav_bible_gateway, shadowOf(((ImageView) card.findViewById(R.id.site_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.site_bible_gateway), text(card, R.id.site_title));
        // The verse, a space and a line break come first, then the reference with its version in
        // parentheses.
        assertEquals("For God so loved the world. \nJohn 3:16 (NIV)", text(card, R.id.feed_content));
        assertEquals("Verse of the Day", text(card, R.id.feed_copyright));
        assertEquals("https://www.biblegateway.com/usage/votd/", clicked(card, R.id.feed_copyright).getData().toString());
        // The versions link puts the "EN" code and the reference into the URL path.
        assertEquals("https://www.biblegateway.com/verse/EN/John 3:16", clicked(card, R.id.read_versions).getData().toString());
        // The chapter link drops the verse number from the reference and adds the version as a
        // query parameter.
        assertEquals("https://www.biblegateway.com/passage/?search=John 3&version=NIV", clicked(card, R.id.read_chapter).getData().toString());
        assertEquals(activity.getString(R.string.site_bible_gateway_link), clicked(card, R.id.read_site).getData().toString());
        Intent share = clicked(card, R.id.share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The share text puts the verse first and the reference after it, with the version in
        // parentheses.
        assertEquals("For God so loved the world. - John 3:16 (NIV)",
                share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void devotionCardShowsTheDevotionWithoutLinks() {
        // The devotion body is HTML containing a link, so the card has to turn it into text.
        FeedSettings settings = new FeedSettings(Locale.US, "<p>Strength comes from <a href=\"https://x.org/\">him</a>.</p>",
                R.string.site_heart_light_devotion_link, "Copyright Heartlight", "https://www.heartlight.org/");
        DevotionCard card = new DevotionCard(activity, null);
        card.setData(new DevotionItem(new HeartLightFeed(null, settings), settings));

        assertEquals(activity.getString(R.string.site_heart_light), text(card, R.id.site_title));
        TextView content = card.findViewById(R.id.feed_content);
        // trim drops the line breaks the HTML paragraph leaves around the text.
        assertEquals("Strength comes from him.", content.getText().toString().trim());
        // Not a single URLSpan is left, so the word "him" shows as plain text and cannot be
        // clicked.
        assertEquals(0, ((Spanned) content.getText()).getSpans(0, content.length(), URLSpan.class).length);
        assertEquals("Copyright Heartlight", text(card, R.id.feed_copyright));
        assertEquals("https://www.heartlight.org/", clicked(card, R.id.feed_copyright).getData().toString());
        assertEquals(View.GONE, card.findViewById(R.id.read_versions).getVisibility());
        // With no verse links on this card, the chapter button opens the devotion link taken from
        // the string resource.
        assertEquals(activity.getString(R.string.site_heart_light_devotion_link), clicked(card, R.id.read_chapter).getData().toString());
    }
}
