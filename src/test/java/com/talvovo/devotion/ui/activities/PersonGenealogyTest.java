package com.talvovo.devotion.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.talvovo.devotion.App;
import com.talvovo.devotion.CrossRefTestBooks;
import com.talvovo.devotion.R;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.data.reader.Verse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** A person's genealogy opened from a verse, walked down to a child and back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2400dp")
public class PersonGenealogyTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The title and content of every row of a card's layout, e.g. "Father: Abraham". */
    private static List<String> rows(PersonActivity activity, int layoutId) {
        List<String> rows = new ArrayList<>();
        ViewGroup layout = activity.findViewById(layoutId);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View row = layout.getChildAt(i);
            if (row instanceof ViewGroup && row.findViewById(R.id.content) != null) {
                rows.add(((TextView) row.findViewById(R.id.title)).getText() + ": "
                        + ((TextView) row.findViewById(R.id.content)).getText());
            }
        }
        return rows;
    }

    private static String name(PersonActivity activity) {
        return ((TextView) activity.findViewById(R.id.person_title_view)).getText().toString();
    }

    @Test
    public void personWithFamilyOpensChildAndComesBack() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BookMeta kjv = CrossRefTestBooks.installKjv();
        BookMeta mindMap = CrossRefTestBooks.installMindMap();
        App.setBooks(BookMeta.getDefaultBooks());
        ArrayList<Verse> verses = new ArrayList<>(App.getAnalytics().verseTextDao(kjv).getVersesInRange(1021003, 1021003));
        AppCompatActivity reader = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PersonActivity.start(reader, 10, mindMap, new ArrayList<>(BookMeta.getBibles(false)), verses, false);
        Intent intent = shadowOf(reader).getNextStartedActivity();
        ActivityController<PersonActivity> controller = Robolectric.buildActivity(PersonActivity.class, intent).setup();
        idle();
        PersonActivity activity = controller.get();

        assertEquals("Isaac", name(activity));
        List<String> person = rows(activity, R.id.person_layout);
        assertTrue(person.toString(), person.contains("Father: Abraham"));
        assertTrue(person.toString(), person.contains("Mother: Sarah"));
        assertTrue(person.toString(), person.contains("First mention: Genesis 21:3"));
        assertEquals(List.of("Wife: Rebekah"), rows(activity, R.id.spouses_layout));
        assertEquals(List.of("Son: Esau", "Mother: Rebekah", "Son: Jacob | Israel", "Mother: Rebekah"),
                rows(activity, R.id.children_layout));

        // The person's references, in a section per name; one opens the reader.
        RecyclerView refs = activity.findViewById(R.id.person_refs);
        RecyclerView ranges = refs.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.horizontal_list);
        ranges.findViewHolderForAdapterPosition(0).itemView.performClick();
        CrossRefTestBooks.assertOpensReader(shadowOf(activity).getNextStartedActivity(), "GEN", 25, 26, kjv.key);

        activity.findViewById(15).findViewById(R.id.content).performClick();
        idle();
        assertEquals("Jacob | Israel", name(activity));
        assertEquals(List.of("Brother: Esau", "Father: Isaac", "Mother: Rebekah"), rows(activity, R.id.siblings_layout));

        // The history survives the activity being rebuilt from a parcel.
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(PersonActivity.class, intent).setup(Bundle.CREATOR.createFromParcel(parcel));
        idle();
        activity = controller.get();
        assertEquals("Jacob | Israel", name(activity));

        activity.onBackPressed();
        idle();
        assertEquals("Isaac", name(activity));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
