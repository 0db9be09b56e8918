package com.talvovo.devotion.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talvovo.devotion.App;
import com.talvovo.devotion.MainTestHost;
import com.talvovo.devotion.R;
import com.talvovo.devotion.data.reader.BookMeta;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

    @Test
    public void startOnPageZeroShowsTheTodayPage() {
        MainActivity activity = MainTestHost.startMain(0).get();

        assertEquals(0, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        View votd = activity.findViewById(R.id.votd_card);
        assertNotNull(votd);
        assertNotNull(activity.findViewById(R.id.devotion_card));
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
