/*
 * Robolectric tests that install a KJV test Bible, a one-verse second Bible and either
 * cross-reference or mind-map books. They show CrossRefMetaSheetFragment or CrossRefDialog on a
 * bare host activity and check the listed reference titles. Clicking the first range of a row must
 * start the reader at that verse in a Bible that has it. The tall screen qualifier lets every row
 * be laid out, so each position has a view holder when titles reads it.
 */
package com.talvovo.devotion.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.util.SparseArray;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.talvovo.devotion.App;
import com.talvovo.devotion.CrossRefTestBooks;
import com.talvovo.devotion.R;
import com.talvovo.devotion.data.genealogy.Place;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.data.reader.Verse;
import com.talvovo.devotion.data.settings.AppPrefs;
import com.talvovo.devotion.storage.providers.SearchTestBibles;
import com.talvovo.devotion.ui.views.CrossRefsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The cross-reference sheet and the places dialog, hosted as the reader hosts them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2400dp")
public class CrossRefSheetsTest {
    private final AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ArrayList<Verse> verse(BookMeta bible, int globalId) {
        // A one-verse range picked by global id; for example, 43003016 is John 3:16, as the titles
        // asserted below show.
        return new ArrayList<>(App.getAnalytics().verseTextDao(bible).getVersesInRange(globalId, globalId));
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition returns only laid-out rows, so every row has to fit
            // on the tall screen.
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** Clicks the verse text shown in a row and returns the reader intent it starts. */
    private Intent open(RecyclerView list, int row) {
        // Each row shows its verse ranges in a horizontal list; the first range is clicked.
        RecyclerView ranges = list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.horizontal_list);
        ranges.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void crossRefsOfJohn316AreMergedListedAndOpened() throws Exception {
        BookMeta kjv = CrossRefTestBooks.installKjv();
        BookMeta tst = SearchTestBibles.installSecondBible();
        // The user put the one-verse Bible first: it lacks every reference below.
        AppPrefs.BookOrderPrefs.setBookOrder(Arrays.asList(tst, kjv));
        CrossRefTestBooks.installCrossRefs("CRS-ENG-TSK", "TSK", "tsk",
                new int[][]{{43003016, 45005008, 45005008, 10}, {43003016, 62004009, 62004010, 8}});
        // Romans 5:8 appears in both sets and the last row belongs to John 3:17. The expected list
        // holds Romans 5:8 once, leaves out the 3:17 row, and keeps book order rather than set
        // order.
        CrossRefTestBooks.installCrossRefs("CRS-ENG-OBC", "OBC", "obc",
                new int[][]{{43003016, 43003015, 43003015, 5}, {43003016, 43003036, 43003036, 7},
                        {43003016, 45005008, 45005008, 3}, {43003017, 43003018, 43003018, 2}});

        ArrayList<BookMeta> bibles = new ArrayList<>(BookMeta.getBibles(false));
        CrossRefMetaSheetFragment sheet = new CrossRefMetaSheetFragment();
        sheet.showSheet(host.getSupportFragmentManager(), false, BookMeta.getCrossRefs(), bibles, verse(kjv, 43003016), true);
        idle();

        CrossRefsView refsView = sheet.getDialog().findViewById(R.id.cross_ref_view);
        RecyclerView list = refsView.findViewById(R.id.cross_refs);
        assertEquals(Arrays.asList("John 3:15", "John 3:36", "Romans 5:8", "1 John 4:9-10"), titles(list));

        // The saved state of the list comes back from a parcel.
        SparseArray<Parcelable> state = new SparseArray<>();
        // The list's state is saved and passed through a Parcel, as the system does when an
        // activity is recreated.
        refsView.saveHierarchyState(state);
        Parcel parcel = Parcel.obtain();
        parcel.writeSparseArray((SparseArray) state);
        // The read position is rewound, or readSparseArray would start at the end of the written
        // data.
        parcel.setDataPosition(0);
        CrossRefsView restored = new CrossRefsView(host);
        // restoreHierarchyState matches saved entries by view id, so the new view must take the
        // same id.
        restored.setId(R.id.cross_ref_view);
        restored.restoreHierarchyState(parcel.readSparseArray(getClass().getClassLoader()));
        // Attaching the restored view lets it lay out its rows, so titles can read the holders.
        host.setContentView(restored);
        idle();
        assertEquals("1 John 4:9-10", titles(restored.findViewById(R.id.cross_refs)).get(3));

        // Row 1 is John 3:36. It opens in the KJV even though the one-verse Bible comes first in
        // order.
        CrossRefTestBooks.assertOpensReader(open(list, 1), "JHN", 3, 36, kjv.key);
        idle();
        // Opening a reference dismisses the sheet.
        assertFalse(sheet.isAdded());
    }

    @Test
    public void placesOfAVerseAreListedAndOpened() throws Exception {
        BookMeta kjv = CrossRefTestBooks.installKjv();
        BookMeta tst = SearchTestBibles.installSecondBible();
        AppPrefs.BookOrderPrefs.setBookOrder(Arrays.asList(tst, kjv));
        BookMeta mindMap = CrossRefTestBooks.installMindMap();
        // The reader shows Matthew 2 only in the KJV, the one Bible that has it.
        ArrayList<BookMeta> bibles = new ArrayList<>(Arrays.asList(kjv));
        // The first place the mind map links to Matthew 2:1.
        Place bethlehem = App.getAnalytics().personPlaceDao(mindMap).getPlacesByVerse(40002001).get(0);

        CrossRefDialog dialog = new CrossRefDialog();
        dialog.showCrossRefs(host.getSupportFragmentManager(), false, mindMap, bethlehem, bibles, verse(kjv, 40002001));
        idle();

        RecyclerView list = dialog.getDialog().findViewById(R.id.map_refs);
        // The places are listed in book order, from Micah through Luke.
        assertEquals(Arrays.asList("Micah 5:2", "Matthew 2:1", "Luke 2:4"), titles(list));
        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.versions).getVisibility());
        // Row 2 is Luke 2:4, and it opens in the KJV.
        CrossRefTestBooks.assertOpensReader(open(list, 2), "LUK", 2, 4, kjv.key);
    }
}
