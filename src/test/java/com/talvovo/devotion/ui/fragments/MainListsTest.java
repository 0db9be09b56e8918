/*
 * Robolectric tests of the main screen's bookmarks and history pages. Each test stores a bookmark
 * through BookmarkDao, starts MainActivity through MainTestHost and finds the page's RecyclerView
 * with list. It then checks the rows, the intents their buttons start and what is left in the
 * database. setUp has to run before any activity starts: it makes background tasks run inline,
 * installs the Bible and sets the default book list that the rows are bound against.
 */
package com.talvovo.devotion.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talvovo.devotion.App;
import com.talvovo.devotion.MainTestHost;
import com.talvovo.devotion.R;
import com.talvovo.devotion.data.reader.Bookmark;
import com.talvovo.devotion.data.reader.BookmarkAuto;
import com.talvovo.devotion.data.reader.BookmarkUser;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.database.BookmarkDao;
import com.talvovo.devotion.ui.activities.MainActivity;
import com.talvovo.devotion.ui.activities.WordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The bookmarks and history pages of the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainListsTest {

    /**
     * The Robolectric application; shadowOf(app) records the activities that rows start, which the
     * share and history tests read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BookmarkDao dao;

    @Before
    public void setUp() throws Exception {
        MainTestHost.runTasksInline();
        MainTestHost.installBible();
        App.setBooks(BookMeta.getDefaultBooks());
        // Each test writes its bookmarks through this DAO before starting the activity, so the
        // page's first load already sees them.
        dao = App.getAnalytics().bookmarkDao();
    }

    /**
     * Walks the fragments attached to the activity's support fragment manager and returns the
     * android.R.id.list view of the first one that is an instance of page, e.g.
     * BookmarksFragment.class. If none is attached, it fails with an AssertionError naming the
     * page instead of returning null.
     */
    private static RecyclerView list(MainActivity activity, Class<?> page) {
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) return f.getView().findViewById(android.R.id.list);
        }
        throw new AssertionError("no page " + page);
    }

    @Test
    public void aBookmarkIsListedSharedAndDeleted() {
        BookmarkUser bookmark = new BookmarkUser("JHN", 43, "John", 3, 16, "For God so loved the world");
        bookmark.updateTime();
        // The colour is taken from index 2 of the word_bookmark_colors resource array, so the
        // row's indicator must show exactly that int.
        bookmark.color = app.getResources().getIntArray(R.array.word_bookmark_colors)[2];
        assertTrue(dao.insertBookmark(bookmark));
        ActivityController<MainActivity> main = MainTestHost.startMain(1);

        RecyclerView list = list(main.get(), BookmarksFragment.class);
        View row = MainTestHost.rowWithText(list, bookmark.getTitle());
        assertNotNull(row);
        // the colour chosen in the reader shows on its row
        assertEquals(bookmark.color, ((ColorDrawable) row.findViewById(R.id.indicator_view).getBackground()).getColor());

        row.findViewById(R.id.share).performClick();
        // Share starts a chooser whose EXTRA_INTENT carries the ACTION_SEND intent, and the sent
        // text must equal the bookmark's data.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(bookmark.getData(), send.getStringExtra(Intent.EXTRA_TEXT));

        row.findViewById(R.id.delete).performClick();
        // Delete only asks first: the bookmark goes once the positive button of the latest dialog
        // is clicked, and idle lets the removal finish before the row is looked up again.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainTestHost.idle();
        assertNull(MainTestHost.rowWithText(list, bookmark.getTitle()));

        // still gone when the page loads again
        main.pause().resume();
        // Pausing and resuming reloads the page, and the empty findUserBookmarks result then shows
        // that the deletion reached the database, not just the adapter.
        MainTestHost.idle();
        assertNull(MainTestHost.rowWithText(list, bookmark.getTitle()));
        assertTrue(dao.findUserBookmarks().isEmpty());
    }

    @Test
    public void aRowShowsAnOpaqueColourAndKeepsNothingOfItWhenReboundToABookTheBibleLacks() {
        BookmarkUser john = new BookmarkUser("JHN", 43, "John", 3, 16, "For God so loved the world");
        john.updateTime();
        // an opaque colour, as a bookmark synced from elsewhere may carry
        john.color = 0xFF42A5F5;
        assertTrue(dao.insertBookmark(john));
        ActivityController<MainActivity> main = MainTestHost.startMain(1);
        RecyclerView list = list(main.get(), BookmarksFragment.class);
        View row = MainTestHost.rowWithText(list, john.getTitle());
        // The indicator's background must keep the full ARGB value, alpha included.
        assertEquals(john.color, ((ColorDrawable) row.findViewById(R.id.indicator_view).getBackground()).getColor());

        // the page loads again with only a bookmark of Tobit, which the bundled Bible lacks
        assertTrue(dao.deleteBookmark(john));
        BookmarkUser tobit = new BookmarkUser("TOB", 0, "Tobit", 1, 1, "The book of the words of Tobit");
        tobit.updateTime();
        assertTrue(dao.insertBookmark(tobit));
        main.pause().resume();
        MainTestHost.idle();
        // After the reload no row shows John's verse. The only row left, child 0, is Tobit's, and
        // it must hide share and the colour indicator rather than keep what was set while it
        // showed John.
        assertNull(MainTestHost.rowWithText(list, john.getWord()));
        row = list.getChildAt(0);
        assertEquals(View.GONE, row.findViewById(R.id.share).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.indicator_view).getVisibility());
    }

    @Test
    public void theHistoryIsListedAndOpensTheChapter() {
        Bookmark read = new BookmarkAuto("PSA", 19, "Psalms", 23, "The LORD is my shepherd");
        read.updateTime();
        assertTrue(dao.insertBookmark(read));
        ActivityController<MainActivity> main = MainTestHost.startMain(3);

        View row = MainTestHost.rowWithText(list(main.get(), HistoryFragment.class), read.getTitle());
        assertNotNull(row);
        row.performClick();

        Intent reader = shadowOf(app).getNextStartedActivity();
        assertEquals(WordActivity.class.getName(), reader.getComponent().getClassName());
        // The extra's key is not fixed here: any extra whose value is the book code PSA passes.
        assertTrue(reader.getExtras().keySet().stream().anyMatch(k -> "PSA".equals(reader.getExtras().get(k))));
    }
}
