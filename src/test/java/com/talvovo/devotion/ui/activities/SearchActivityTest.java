/*
 * Robolectric tests drive the search screen: they open it with an ACTION_SEARCH intent, wait for
 * the result list to fill, then measure and lay it out so rows exist to inspect and click. A click
 * should start the reader, and the test checks that started intent; the suggestions provider is
 * then polled until the finished query shows up. The results helper polls the main looper until
 * the adapter reaches an expected count. The coloured helper pulls out highlighted text and checks
 * each highlight uses the colour stored in the search preferences. A system property is set before
 * each test and cleared after it.
 */
package com.talvovo.devotion.ui.activities;

import com.talvovo.devotion.MainTestHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvovo.devotion.R;
import com.talvovo.devotion.data.settings.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The search screen: results for a query, highlighting, opening the reader, recent suggestions.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    // As on a device, a spinner reports its selection when laid out, not inside setSelection.
    @Before
    public void realSpinnerSelection() {
        // Set in the @Before so it is in place before the test builds any activity.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void clearSpinnerSelection() {
        // Cleared after every test so the property does not carry over into other tests run in the
        // same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void queryListsHighlightedResultsThatOpenTheReaderAndComeBackAsSuggestions() throws Exception {
        // The search needs an installed Bible to return rows; the expected counts of 142 and 5
        // depend on the text installed here.
        MainTestHost.installBible();
        // any word: "(God" is text, not a broken pattern
        AppPrefs.SearchPrefs.setOperator(1);
        // The screen reads its query from the SearchManager.QUERY extra of the search intent.
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "darkness (God");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // results returns even when its wait runs out, so the count is asserted separately.
        RecyclerView list = results(activity, 142);
        assertEquals(142, list.getAdapter().getItemCount());
        // A RecyclerView creates view holders only once measured and laid out; without this,
        // findViewHolderForAdapterPosition returns null.
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);

        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        TextView word = first.itemView.findViewById(R.id.word);
        // Exactly one coloured span, over "darkness"; any extra highlighted span would make the
        // lists differ.
        assertEquals(java.util.Arrays.asList("darkness"), coloured(word.getText()));

        // Robolectric records the started intent instead of launching the reader, so it can be
        // read back below.
        first.itemView.performClick();
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(WordActivity.class.getName(), reader.getComponent().getClassName());
        // The first result is Genesis 1:2, and the query is passed on unchanged so the reader can
        // highlight the same words.
        assertEquals("GEN", reader.getStringExtra("book"));
        assertEquals(1, reader.getIntExtra("chapter", 0));
        assertEquals(2, reader.getIntExtra("verse", 0));
        assertEquals("darkness (God", reader.getStringExtra("query"));
        // the reader opens there with the words highlighted in the searched version's column
        WordActivity opened = Robolectric.buildActivity(WordActivity.class, reader).setup().get();
        // Runs work the reader posted to the main thread before its cell text is read.
        ShadowLooper.idleMainLooper();
        assertEquals(java.util.Arrays.asList("darkness"), coloured(ReaderWordActivityTest.cell(opened,
                "And the earth was without form, and void; and darkness was upon the face of the deep. "
                        + "And the Spirit of God moved upon the face of the waters.").getText()));

        List<String> suggested = new ArrayList<>();
        // The finished query is saved as a suggestion asynchronously, so this polls up to 200
        // times, 10 ms apart (about 2 s). It queries with "dark" as the typed text until "darkness
        // (God" appears.
        for (int i = 0; i < 200 && !suggested.contains("darkness (God"); i++) {
            Thread.sleep(10);
            suggested.clear();
            Cursor cursor = activity.getContentResolver().query(
                    Uri.parse("content://com.talvovo.devotion.verses.suggest/" + SearchManager.SUGGEST_URI_PATH_QUERY),
                    null, " ?", new String[]{"dark"}, null);
            while (cursor.moveToNext()) {
                suggested.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
            }
            cursor.close();
        }
        // The saved query is expected first, ahead of the words the version supplies.
        assertEquals("darkness (God", suggested.get(0));
        // then the version's words that hold the last typed word
        assertTrue(suggested.toString(), suggested.contains("darkness"));
    }

    @Test
    public void aRecreatedScreenKeepsItsQueryAndResults() throws Exception {
        MainTestHost.installBible();
        // opened with one query, then another typed
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "darkness");
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        results(controller.get(), 142);
        ((com.talvovo.devotion.ui.views.SearchTopView) controller.get().findViewById(R.id.search_top_view)).submitQuery("Nicodemus");
        assertEquals(5, results(controller.get(), 5).getAdapter().getItemCount());

        // recreate destroys the activity and builds a new instance. The 5-row wait then checks the
        // new instance shows the Nicodemus results, not the 142 from the intent's query.
        controller.recreate();
        RecyclerView list = results(controller.get(), 5);
        assertEquals(5, list.getAdapter().getItemCount());
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The reader intent carries "Nicodemus", so the recreated screen kept the typed query
        // rather than the one in its original intent.
        assertEquals("Nicodemus", shadowOf(controller.get()).getNextStartedActivity().getStringExtra("query"));
    }

    /** The result list, once the search has listed count rows (or the wait is over). */
    private static RecyclerView results(SearchActivity activity, int count) throws InterruptedException {
        RecyclerView list = activity.findViewById(android.R.id.list);
        // Up to 500 rounds of 10 ms (about 5 s), idling the main looper each time so results
        // posted back to the UI thread are applied.
        for (int i = 0; i < 500 && list.getAdapter().getItemCount() != count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return list;
    }

    /**
     * Collects the text under each span whose underlying style is a ForegroundColorSpan, in
     * getSpans order. It also asserts every such span uses the highlight colour from the search
     * preferences.
     */
    private static List<String> coloured(CharSequence shown) {
        Spanned text = (Spanned) shown;
        List<String> coloured = new ArrayList<>();
        for (CharacterStyle span : text.getSpans(0, text.length(), CharacterStyle.class)) {
            if (span.getUnderlying() instanceof ForegroundColorSpan) {
                assertEquals(AppPrefs.SearchPrefs.getHighlightColor(), ((ForegroundColorSpan) span.getUnderlying()).getForegroundColor());
                coloured.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
            }
        }
        return coloured;
    }
}
