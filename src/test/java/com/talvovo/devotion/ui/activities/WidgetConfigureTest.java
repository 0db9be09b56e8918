package com.talvovo.devotion.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.talvovo.devotion.R;
import com.talvovo.devotion.data.feeds.Feed;
import com.talvovo.devotion.data.style.ShapeStyle;
import com.talvovo.devotion.ui.views.AutoResizeTextView;
import com.talvovo.devotion.ui.views.CircleView;
import com.talvovo.devotion.ui.views.EffectsLayout;
import com.talvovo.devotion.ui.views.FeedsLayout;
import com.talvovo.devotion.ui.views.GradientBorderDrawable;
import com.talvovo.devotion.ui.views.PresetAppLayout;
import com.talvovo.devotion.ui.views.PresetHistoryLayout;
import com.talvovo.devotion.util.BookPaths;
import com.talvovo.devotion.util.FileUtils;
import com.talvovo.devotion.widgets.VerseWidgetJobService;
import com.talvovo.devotion.widgets.VerseWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;

/**
 * The home-screen verse widget: configuring and saving it, its refresh, its tap actions, the
 * effects editor and the preset history, through the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetConfigureTest {
    private static final String VERSE = "For God so loved the world";
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    @Before
    public void setUp() {
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgetId = widgets.createWidget(VerseWidgetProvider.class, R.layout.widget_verse);
        cacheVerse("heartlight", VERSE, "John 3:16");
    }

    /** The verse a feed site last gave, as its loader keeps it. */
    private static void cacheVerse(String site, String text, String reference) {
        Feed feed = new Feed();
        feed.text = text;
        feed.reference = reference;
        feed.version = "KJV";
        feed.link = "https://www.heartlight.org/";
        FileUtils.writeText(new File(BookPaths.getFeedsDir(), site + ".info.verse"), new Gson().toJson(feed));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WidgetVerseConfigureActivity configure() {
        WidgetVerseConfigureActivity activity = Robolectric.buildActivity(WidgetVerseConfigureActivity.class,
                WidgetVerseConfigureActivity.createIntent(app, widgetId)).setup().get();
        // every page is built one second after start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    /** Shows the tab and returns its page. */
    private static <T extends View> T page(Activity activity, int tab, Class<T> type) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        pager.setCurrentItem(tab, false);
        idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (type.isInstance(pager.getChildAt(i))) return type.cast(pager.getChildAt(i));
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private static void clickRow(ListView list, String title) {
        try { System.out.println("ASSETS " + java.util.Arrays.toString(list.getContext().getAssets().list("presets")) + " count " + list.getAdapter().getCount()); } catch (Exception e) { e.printStackTrace(); }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            CharSequence text = ((android.widget.TextView) row.findViewById(android.R.id.text1)).getText();
            if (title.contentEquals(text)) {
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static void save(Activity activity) {
        activity.findViewById(R.id.save).performClick();
        idle();
    }

    private CharSequence widgetText() {
        ImageView image = widgets.getViewFor(widgetId).findViewById(R.id.widget_image);
        return image.getContentDescription();
    }

    /** Runs the widget's pending update job as the system would. */
    private void runUpdateJob() throws InterruptedException {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = null;
        for (JobInfo info : scheduler.getAllPendingJobs()) {
            if (info.getExtras().getIntArray("ids")[0] == widgetId) job = info;
        }
        assertNotNull("update job scheduled", job);
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(android.os.IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, job.getId()), ClassParameter.from(android.os.PersistableBundle.class, job.getExtras()),
                ClassParameter.from(android.os.Bundle.class, null), ClassParameter.from(android.content.ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(android.net.Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(android.net.Network.class, null));
        VerseWidgetJobService service = Robolectric.setupService(VerseWidgetJobService.class);
        if (service.onStartJob(params)) {
            ShadowJobService shadow = shadowOf(service);
            for (int i = 0; i < 100 && !shadow.getIsJobFinished(); i++) {
                Thread.sleep(50);
                idle();
            }
            assertTrue("job finished", shadow.getIsJobFinished());
        }
    }

    @Test
    public void savingAPresetAndSiteDrawsThatVerseOnTheWidget() throws Exception {
        WidgetVerseConfigureActivity activity = configure();
        clickRow(page(activity, 1, PresetAppLayout.class), "Paper");
        clickRow(page(activity, 0, FeedsLayout.class), app.getString(R.string.site_heart_light));
        save(activity);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        ShapeStyle saved = ShapeStyle.loadPreset(widgetId);
        assertEquals(1, saved.sizeMode);
        assertEquals(0xF2FFF8E1, saved.backgroundColor);
        assertTrue(widgetText().toString().startsWith(VERSE));
        assertTrue(widgetText().toString().contains("John 3:16 (KJV)"));

        // a refresh draws the site's newest verse
        cacheVerse("heartlight", "In the beginning was the Word", "John 1:1");
        WidgetActionActivity actions = Robolectric.buildActivity(WidgetActionActivity.class,
                WidgetActionActivity.createIntent(app, widgetId)).setup().get();
        tapAction(actions, R.string.action_refresh);
        runUpdateJob();
        assertTrue(widgetText().toString().startsWith("In the beginning was the Word"));
    }

    private static void tapAction(Activity activity, int titleRes) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        String title = activity.getString(titleRes);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.util.Pair<?, ?> action = (android.util.Pair<?, ?>) list.getAdapter().getItem(i);
            if (action.second.equals(titleRes)) {
                list.performItemClick(null, i, i);
                idle();
                assertTrue(activity.isFinishing());
                return;
            }
        }
        throw new AssertionError("no action " + title);
    }
}
