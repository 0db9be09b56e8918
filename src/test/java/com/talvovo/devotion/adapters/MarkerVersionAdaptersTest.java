/*
 * Drives the marker, book-meta, book-version, book and book-code adapters through real views under
 * Robolectric. Each test binds an adapter to a RecyclerView or Spinner placed in one activity,
 * idles the main looper so rows are bound, then clicks row views and checks the callback arguments
 * and view state. The show, idle and row helpers share that activity, and row only finds rows that
 * show has laid out, since findViewHolderForAdapterPosition gives holders of laid-out rows. Two
 * tests also check that a click on a row view taken before the adapter's data changed reports
 * nothing.
 */
package com.talvovo.devotion.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.internal.CheckableImageButton;
import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.data.reader.Book;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.util.BookPaths;
import com.talvovo.views.progress.ProgressWheel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The adapters a map-settings or versions screen would use, driven through their views. */
@RunWith(RobolectricTestRunner.class)
public class MarkerVersionAdaptersTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets a fresh activity,
     * set up through its lifecycle so setContentView and layout work.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    /**
     * Attaches the adapter with a vertical LinearLayoutManager, makes the list the activity's
     * content and idles, so the first rows are bound before the test reads them.
     */
    private RecyclerView show(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        idle();
        return list;
    }

    /**
     * Runs the main looper's queued work, such as layout passes and posted callbacks, before
     * assertions read the views.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws NullPointerException if no holder is laid out at position, so callers must call show,
     * and idle again after data changes, first.
     */
    private static View row(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void markerClickReportsIconAndChecksIt() {
        // Holds {position, icon resource}; -1 marks that no click has arrived yet.
        final int[] picked = {-1, 0};
        MarkerAdapter adapter = new MarkerAdapter((pos, icon) -> { picked[0] = pos; picked[1] = icon; }, true);
        RecyclerView list = show(adapter);
        // Row 0 starts checked before any click.
        assertTrue(((CheckableImageButton) row(list, 0, R.id.title)).isChecked());

        // Clicking the third row must report (2, R.drawable.flag) and move the check from row 0 to
        // row 2, so one marker is checked at a time; the idle lets the rebind run.
        row(list, 2, R.id.title).performClick();
        idle();

        assertEquals(2, picked[0]);
        assertEquals(R.drawable.flag, picked[1]);
        assertTrue(((CheckableImageButton) row(list, 2, R.id.title)).isChecked());
        assertFalse(((CheckableImageButton) row(list, 0, R.id.title)).isChecked());
    }

    /**
     * Builds a Bible meta whose title is code + " Bible"; with onDisk it creates an empty file at
     * the path BookPaths gives, so the book counts as present on disk.
     */
    private static BookMeta bible(String key, String code, String file, boolean onDisk) throws Exception {
        BookMeta meta = new BookMeta(0, 1, key, code, code + " Bible", "", "", "", "latin", "en", file);
        meta.bookType = BookMeta.BookTypes.BIBLE;
        if (onDisk) {
            File path = BookPaths.getBookFile(meta);
            path.getParentFile().mkdirs();
            path.createNewFile();
        }
        return meta;
    }

    @Test
    public void versionRowsShowDownloadPercentAndReportClicks() throws Exception {
        BookMeta kjv = bible("BIB-ENG-KJV", "KJV", "en_kjv", true);
        BookMeta web = bible("BIB-ENG-WEB", "WEB", "en_web", true);
        BookMeta asv = bible("BIB-ENG-ASV", "ASV", "en_asv", false);
        // A download id with no file makes row 2 a running download; 50 percent is drawn as 50 *
        // 360 / 100 = 180 degrees.
        asv.downloadId = 7;
        asv.downloadProgress = 50;
        // Collects each callback's name and arguments in order, so one equals check covers all
        // four values.
        final List<Object> reported = new ArrayList<>();
        List<BookMeta> metas = new ArrayList<>(Arrays.asList(kjv, web, asv));
        BookMetaAdapter adapter = new BookMetaAdapter(new BookMetaAdapter.Listener() {
            @Override
            public void onDownloadDelete(int position, BookMeta bookMeta, boolean checked) {
                reported.addAll(Arrays.asList("delete", position, bookMeta, checked));
            }

            @Override
            public void onEnabledChanged(int position, BookMeta bookMeta, boolean checked) {
                reported.addAll(Arrays.asList("enabled", position, bookMeta, checked));
            }
        }, metas);
        RecyclerView list = show(adapter);

        // The built-in KJV cannot be deleted; another downloaded Bible can.
        assertEquals(View.INVISIBLE, row(list, 0, R.id.versions_download_delete).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1, R.id.versions_download_delete).getVisibility());
        assertEquals("WEB Bible (WEB)", ((TextView) row(list, 1, R.id.text)).getText().toString());

        ProgressWheel wheel = (ProgressWheel) row(list, 2, R.id.progress);
        assertEquals(View.VISIBLE, wheel.getVisibility());
        assertEquals("50%", wheel.getContentDescription());
        assertEquals(180, wheel.progressDegrees);
        assertFalse(wheel.isSpinning());
        // The enable box is hidden while the download runs.
        assertEquals(View.GONE, row(list, 2, R.id.versions_enable).getVisibility());

        // Each control reports its row's adapter position and the BookMeta at that position in
        // metas.
        row(list, 1, R.id.versions_enable).performClick();
        assertEquals(Arrays.asList("enabled", 1, web, false), reported);
        reported.clear();
        row(list, 1, R.id.versions_download_delete).performClick();
        assertEquals(Arrays.asList("delete", 1, web, false), reported);

        // a tap on a row while it is being removed reaches no book
        reported.clear();
        // The view is taken before removal; after notifyItemRemoved, with no layout pass, its
        // holder's adapter position resolves to no position, so the click finds no book and no
        // listener is called.
        View box = row(list, 1, R.id.versions_enable);
        metas.remove(1);
        adapter.notifyItemRemoved(1);
        box.performClick();
        assertTrue(reported.isEmpty());
    }

    @Test
    public void versionCodesSelectOneAndIgnoreATapWhileTheListChanges() throws Exception {
        BookMeta kjv = bible("BIB-ENG-KJV", "KJV", "en_kjv", false);
        BookMeta web = bible("BIB-ENG-WEB", "WEB", "en_web", false);
        final List<Object> picked = new ArrayList<>();
        // The listener receives the row index and its BookMeta; the adapter keeps the selected
        // index itself.
        BookVersionAdapter adapter = new BookVersionAdapter((index, book) -> picked.addAll(Arrays.asList(index, book)));
        adapter.setBooks(Arrays.asList(kjv, web));
        RecyclerView list = show(adapter);

        row(list, 1, R.id.title).performClick();
        assertEquals(Arrays.asList(1, web), picked);
        assertEquals(1, adapter.getSelectedIndex());

        // new versions come in, as a cross reference sheet shows other refs; a tap before the
        // list is laid out again selects nothing
        picked.clear();
        // After setBooks and notifyDataSetChanged with no layout, the old holder has no valid
        // position, so the click selects nothing and the index stays 1 even though the new list
        // has one book.
        View old = row(list, 0, R.id.title);
        adapter.setBooks(Arrays.asList(web));
        adapter.notifyDataSetChanged();
        old.performClick();
        assertTrue(picked.isEmpty());
        assertEquals(1, adapter.getSelectedIndex());
    }

    @Test
    public void aFilteredBookTapReportsItsRowInTheFilteredList() throws Exception {
        // App.setBooks fills the app-wide list that BookAdapter is built from; the three books sit
        // at indices 0, 1 and 2.
        App.setBooks(Arrays.asList(new Book(1, null, "GEN", "Gen", 1, 50, "Genesis"),
                new Book(2, null, "JHN", "Jhn", 43, 21, "John"), new Book(3, null, "1JN", "1Jn", 62, 5, "1 John")));
        final int[] selected = {-2, -2};
        BookAdapter adapter = new BookAdapter(App.getBooks());
        // filterIndex is the row in the filtered list, index the book's place in the full list.
        adapter.setListener((filterIndex, index) -> { selected[0] = filterIndex; selected[1] = index; });
        RecyclerView list = show(adapter);
        final boolean[] done = {false};
        // The Filter runs on a worker thread and posts its result to the main looper; the loop
        // sleeps and idles up to 500 times, about five seconds, until the listener sets done.
        adapter.getFilter().filter("john", count -> done[0] = true);
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            idle();
        }
        // With "john", John and 1 John remain and Genesis drops out, so two rows; the extra idle
        // lays out the new rows before one is looked up.
        assertEquals(2, adapter.getItemCount());
        idle();

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // "1 John" is the second row shown and the third of the app's books
        assertEquals(1, selected[0]);
        assertEquals(2, selected[1]);
    }

    @Test
    public void codeSpinnerShowsCodeClosedAndTitleInDropDown() throws Exception {
        BookCodeAdapter adapter = new BookCodeAdapter(activity);
        adapter.add(bible("BIB-ENG-KJV", "KJV", "en_kjv", false));
        adapter.add(bible("BIB-ENG-WEB", "WEB", "en_web", false));
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(adapter);
        final int[] selected = {-1};
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selected[0] = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        activity.setContentView(spinner);
        idle();

        // The idle lets the spinner lay out the selection and run its listener before the checks.
        spinner.setSelection(1);
        idle();

        assertEquals(1, selected[0]);
        assertEquals("WEB", ((TextView) spinner.getSelectedView()).getText().toString());
        assertEquals("KJV Bible (KJV)",
                ((TextView) adapter.getDropDownView(0, null, spinner)).getText().toString());
    }
}
