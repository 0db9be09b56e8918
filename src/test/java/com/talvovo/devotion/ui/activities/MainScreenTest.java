package com.talvovo.devotion.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import android.preference.PreferenceManager;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talvovo.devotion.App;
import com.talvovo.devotion.MainTestHost;
import com.talvovo.devotion.R;
import com.talvovo.devotion.dailybibleverse.FeedStandIn;
import com.talvovo.devotion.data.reader.BookMeta;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.FeedServer;

/**
 * The start of the app: the splash screen, the main screen's pages and the Bible page's way into
 * the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        MainTestHost.runTasksInline();
    }

    @Test
    public void splashOnAFreshInstallCopiesTheBibleAndOpensTheBiblePage() {
        assertFalse(BookMeta.getKJV().available());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        MainTestHost.idle();

        assertTrue(BookMeta.getKJV().available());
        assertTrue(splash.get().isFinishing());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        MainTestHost.idle();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        RecyclerView books = activity.findViewById(R.id.books);
        assertEquals(66, books.getAdapter().getItemCount());

        // a later start goes to the main screen at once
        assertTrue(Robolectric.buildActivity(SplashActivity.class).setup().get().isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The feeds come from the stand-in feed server (needs -Djdk.net.hosts.file=stubs/standin/hosts). */
    @Test
    public void startOnPageZeroShowsTheTodayPageWithTheFeeds() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("feed_heart_light_devotion", true).commit();
        try (FeedServer server = FeedStandIn.start("feeds-standin")) {
            MainActivity activity = MainTestHost.startMain(0).get();
            assertEquals(0, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
            View votd = activity.findViewById(R.id.votd_card);
            View devotion = activity.findViewById(R.id.devotion_card);
            for (int i = 0; i < 300 && (votd.getVisibility() != View.VISIBLE || devotion.getVisibility() != View.VISIBLE); i++) {
                Thread.sleep(100);
                MainTestHost.idle();
            }
            assertTrue(MainTestHost.textOf(votd).contains("For God so loved the world"));
            assertTrue(MainTestHost.textOf(devotion).contains("Strength comes from him."));

            // the menu's entries into search and settings
            shadowOf(activity).clickMenuItem(R.id.action_search);
            assertEquals(SearchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            shadowOf(activity).clickMenuItem(R.id.action_settings);
            assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void choosingABookAndAChapterStartsTheReaderForThem() throws Exception {
        MainTestHost.installBible();
        MainActivity activity = MainTestHost.startMain(2).get();

        RecyclerView books = activity.findViewById(R.id.books);
        MainTestHost.rowWithText(books, App.getBookByCode("JHN").getTitle()).performClick();
        RecyclerView chapters = activity.findViewById(R.id.chapters);
        assertEquals(21, chapters.getAdapter().getItemCount());
        MainTestHost.rowWithText(chapters, "3").performClick();

        Intent reader = shadowOf(app).getNextStartedActivity();
        assertEquals(WordActivity.class.getName(), reader.getComponent().getClassName());
        assertTrue(reader.getExtras().keySet().stream().anyMatch(k -> "JHN".equals(reader.getExtras().get(k))));
        assertTrue(reader.getExtras().keySet().stream().anyMatch(k -> Integer.valueOf(3).equals(reader.getExtras().get(k))));
    }
}
