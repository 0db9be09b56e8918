/*
 * Robolectric tests of the verse widget. Each test starts from a fresh widget made through the
 * shadow AppWidgetManager, with a feed verse cached on disk for the "heartlight" site. The tests
 * drive WidgetVerseConfigureActivity's pager tabs, the action dialog of WidgetActionActivity and
 * VerseWidgetJobService, then check the saved ShapeStyle preset, the text behind the widget image
 * and the intents started. Every helper idles the main looper after a click, so posted work has
 * run before anything is asserted. A test must call configure before page, page before clickRow,
 * and save last.
 */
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
import android.os.Looper;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.talvovo.devotion.R;
import com.talvovo.devotion.data.feeds.Feed;
import com.talvovo.devotion.data.style.ShapeStyle;
import com.talvovo.devotion.ui.views.CircleView;
import com.talvovo.devotion.ui.views.EffectsLayout;
import com.talvovo.devotion.ui.views.FeedsLayout;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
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
    /**
     * Cached as the verse text, then expected at the start of the widget's description and inside
     * the share text.
     */
    private static final String VERSE = "For God so loved the world";
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets;
    /**
     * Reassigned in the effects test to point at a second widget, so later helpers act on that
     * one.
     */
    private int widgetId;

    @Before
    public void setUp() {
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Each test gets a new widget id bound to VerseWidgetProvider, so presets saved by one
        // test are keyed apart from those of the next.
        widgetId = widgets.createWidget(VerseWidgetProvider.class, R.layout.widget_verse);
        // With this cache in place, drawing and sharing find a verse on disk without any network
        // load.
        cacheVerse("heartlight", VERSE, "John 3:16");
    }

    /** The verse a feed site last gave, as its loader keeps it. */
    private static void cacheVerse(String site, String text, String reference) {
        Feed feed = new Feed();
        feed.text = text;
        feed.reference = reference;
        feed.version = "KJV";
        feed.link = "https://www.heartlight.org/";
        feed.widgetCopyright = "Heartlight.org";
        // Stored as JSON in the feeds directory under "<site>.info.verse". A second call for the
        // same site overwrites the file, which is how the refresh check swaps in a new verse.
        FileUtils.writeText(new File(BookPaths.getFeedsDir(), site + ".info.verse"), new Gson().toJson(feed));
    }

    private static void idle() {
        // Runs only the tasks already due on the main looper; delayed tasks stay queued, which is
        // why configure advances the clock instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WidgetVerseConfigureActivity configure() {
        // setup() takes the activity through create, start and resume, and the intent carries
        // widgetId, so the screen edits that widget's preset.
        WidgetVerseConfigureActivity activity = Robolectric.buildActivity(WidgetVerseConfigureActivity.class,
                WidgetVerseConfigureActivity.createIntent(app, widgetId)).setup().get();
        // every page is built one second after start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    /** Shows the tab and returns its page. */
    private static <T extends View> T page(Activity activity, int tab, Class<T> type) {
        // smoothScroll is false, and the idle after it lets the pager attach the page before its
        // children are searched.
        ViewPager pager = activity.findViewById(R.id.view_pager);
        pager.setCurrentItem(tab, false);
        idle();
        // Pager children are not kept in tab order, so the page is found by class; the first child
        // of that class wins.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (type.isInstance(pager.getChildAt(i))) return type.cast(pager.getChildAt(i));
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /**
     * Builds each row fresh from the adapter, with no recycled view, so rows off screen can be
     * matched too; a row matches when its text1 equals the title.
     */
    private static void clickRow(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            CharSequence text = ((android.widget.TextView) row.findViewById(android.R.id.text1)).getText();
            if (title.contentEquals(text)) {
                // Position and id are both i; an AssertionError follows if no row has the title.
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static void save(Activity activity) {
        // With the colour panel open, the first click only closes the panel (see the effects
        // test); otherwise the click saves and finishes.
        activity.findViewById(R.id.save).performClick();
        idle();
    }

    private CharSequence widgetText() {
        // The widget shows the verse as an image, so its text is checked through the image's
        // content description.
        ImageView image = widgets.getViewFor(widgetId).findViewById(R.id.widget_image);
        return image.getContentDescription();
    }

    /** Runs the widget's pending update job as the system would. */
    private void runUpdateJob() throws InterruptedException {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = null;
        // The last pending job whose "ids" extra starts with this widget's id is chosen; other
        // widgets' jobs are skipped.
        for (JobInfo info : scheduler.getAllPendingJobs()) {
            if (info.getExtras().getIntArray("ids")[0] == widgetId) job = info;
        }
        assertNotNull("update job scheduled", job);
        // JobParameters has no public constructor, so one is built by reflection. Only the job id
        // and its extras carry real values; every other argument is null, zero or false.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(android.os.IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, job.getId()), ClassParameter.from(android.os.PersistableBundle.class, job.getExtras()),
                ClassParameter.from(android.os.Bundle.class, null), ClassParameter.from(android.content.ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(android.net.Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(android.net.Network.class, null));
        VerseWidgetJobService service = Robolectric.setupService(VerseWidgetJobService.class);
        // A true result means the service goes on working off the calling thread. The loop then
        // polls up to 100 times at 50 ms, about five seconds, idling the looper each time so
        // results posted back are handled. A false result means the job is already done.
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
        // The Heartlight row is stored as site 1; the tap-action test relies on this index.
        assertEquals(1, saved.feedSite);
        assertEquals(0xF2FFF8E1, saved.backgroundColor);
        assertTrue(widgetText().toString().startsWith(VERSE));
        // The reference is followed by the version in parentheses, as built from the cached
        // reference and version.
        assertTrue(widgetText().toString().contains("John 3:16 (KJV)"));

        // a refresh draws the site's newest verse
        cacheVerse("heartlight", "In the beginning was the Word", "John 1:1");
        WidgetActionActivity actions = Robolectric.buildActivity(WidgetActionActivity.class,
                WidgetActionActivity.createIntent(app, widgetId)).setup().get();
        // Refresh starts no screen. It schedules the update job, which runUpdateJob then executes
        // as the system would.
        tapAction(actions, R.string.action_refresh);
        runUpdateJob();
        assertTrue(widgetText().toString().startsWith("In the beginning was the Word"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "xhdpi")
    public void theFittedTextKeepsEveryLineInsideThePaddedBox() {
        // A longer verse than the default, so the fitted text wraps onto several lines.
        cacheVerse("heartlight", "Cast all your anxiety on him because he cares for you.", "1 Peter 5:7");
        WidgetVerseConfigureActivity activity = configure();
        clickRow(page(activity, 1, PresetAppLayout.class), "Paper");
        clickRow(page(activity, 0, FeedsLayout.class), app.getString(R.string.site_heart_light));

        TextView preview = activity.findViewById(R.id.preview);
        Layout layout = preview.getLayout();
        assertTrue(preview.getText().toString().endsWith("Heartlight.org"));
        // The bottom of the last line in view coordinates is the top padding (plus any drawable)
        // plus that line's bottom. It must not pass the height minus the bottom padding.
        int lastBottom = preview.getTotalPaddingTop() + layout.getLineBottom(layout.getLineCount() - 1);
        assertTrue(lastBottom + " > " + (preview.getHeight() - preview.getPaddingBottom()),
                lastBottom <= preview.getHeight() - preview.getPaddingBottom());
    }

    private Intent tapped(int titleRes) {
        WidgetActionActivity activity = Robolectric.buildActivity(WidgetActionActivity.class,
                WidgetActionActivity.createIntent(app, widgetId)).setup().get();
        tapAction(activity, titleRes);
        // Returns null when the action starts no activity, as with refresh.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachTapActionStartsItsScreen() {
        // A preset naming site 1 (Heartlight) lets the share action find the cached John 3:16
        // verse.
        ShapeStyle style = new ShapeStyle();
        style.setFeedSite(1);
        ShapeStyle.savePreset(style, widgetId);

        Intent today = tapped(R.string.action_today);
        assertEquals(MainActivity.class.getName(), today.getComponent().getClassName());
        // The "page" extra picks MainActivity's tab: 0 for today, 2 for the Bible.
        assertEquals(0, today.getIntExtra("page", -1));
        Intent bible = tapped(R.string.bible);
        assertEquals(MainActivity.class.getName(), bible.getComponent().getClassName());
        assertEquals(2, bible.getIntExtra("page", -1));
        Intent share = tapped(R.string.action_share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Shared as "reference - text (version)", wrapped in a chooser.
        assertEquals("John 3:16 - " + VERSE + " (KJV)",
                share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        Intent settings = tapped(R.string.action_settings);
        assertEquals(WidgetVerseConfigureActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(widgetId, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // With the queue emptied first, the one job found afterwards must be the one the refresh
        // tap scheduled.
        scheduler.cancelAll();
        assertNull(tapped(R.string.action_refresh));
        assertEquals(widgetId, scheduler.getAllPendingJobs().get(0).getExtras().getIntArray("ids")[0]);

        // a tap without a widget goes to today
        WidgetActionActivity invalid = Robolectric.buildActivity(WidgetActionActivity.class,
                new Intent(app, WidgetActionActivity.class)).setup().get();
        assertEquals(0, shadowOf(invalid).getNextStartedActivity().getIntExtra("page", -1));
        assertTrue(invalid.isFinishing());
    }

    @Test
    public void effectChangesAreSavedShownAndComeBackFromHistory() {
        WidgetVerseConfigureActivity activity = configure();
        // Tab 3 holds the effects editor. Four steps on the first corner bar give the radius of 20
        // expected below.
        EffectsLayout effects = page(activity, 3, EffectsLayout.class);
        slide(effects.findViewById(R.id.corner_1), 4);
        effects.findViewById(R.id.background_color).performClick();
        idle();
        assertTrue(effects.isShowing());
        // the picker's value bar (swatch, hue, saturation, value, alpha) from black to 20% grey
        slide((SeekBar) ((ViewGroup) effects.findViewById(R.id.color_picker)).getChildAt(3), 4);
        // The expected colour: HSV value 0.2 with alpha 102.
        int grey = android.graphics.Color.HSVToColor(102, new float[]{0, 0, 0.2f});
        save(activity);
        // the first press only closes the colour panel
        assertTrue(!effects.isShowing() && !activity.isFinishing());
        assertEquals(grey, ((CircleView) effects.findViewById(R.id.background_color)).getBackgroundColor());
        // The preview's background keeps its fill in a private field, so the field is read by
        // reflection.
        android.graphics.drawable.GradientDrawable fill = ReflectionHelpers.getField(
                activity.findViewById(R.id.preview).getBackground(), "gradientDrawable");
        assertEquals(grey, fill.getColors()[0]);
        // The stored radius is in dp; the preview draws it converted to pixels.
        assertEquals(com.talvovo.devotion.util.ScreenUtils.dpToPx(20), fill.getCornerRadius(), 0.01);
        // The panel is closed now, so this press saves and finishes.
        save(activity);
        ShapeStyle saved = ShapeStyle.loadPreset(widgetId);
        assertEquals(20, saved.cornerRadius);
        assertEquals(grey, saved.backgroundColor);
        assertEquals(0, saved.useGradient);

        // a second widget takes the same look from the history tab
        widgetId = widgets.createWidget(VerseWidgetProvider.class, R.layout.widget_verse);
        WidgetVerseConfigureActivity second = configure();
        PresetHistoryLayout history = page(second, 4, PresetHistoryLayout.class);
        // The first widget's preset is the only entry in history, at position 0.
        assertEquals(1, history.getAdapter().getCount());
        // A null view is enough, since only the position and id are passed on to the list's click
        // handling.
        history.performItemClick(null, 0, 0);
        idle();
        save(second);
        saved = ShapeStyle.loadPreset(widgetId);
        assertEquals(20, saved.cornerRadius);
        assertEquals(grey, saved.backgroundColor);
    }

    @Test
    public void aGradientStyleFromHistoryKeepsItsShape() {
        ShapeStyle radial = new ShapeStyle();
        radial.useGradient = 1;
        radial.setShapeMode(1);
        // Saved under another widget's id, so the preset appears in this widget's history tab
        // without being its own.
        ShapeStyle.savePreset(radial, widgetId + 1);
        WidgetVerseConfigureActivity activity = configure();
        page(activity, 4, PresetHistoryLayout.class).performItemClick(null, 0, 0);
        idle();
        save(activity);
        ShapeStyle saved = ShapeStyle.loadPreset(widgetId);
        assertEquals(1, saved.useGradient);
        // Choosing the entry must carry over both the gradient flag and the shape mode, not just
        // the colours.
        assertEquals(1, saved.shapeMode);
    }

    /** Moves the bar as a user does, by steps of a twentieth. */
    private static void slide(SeekBar bar, int steps) {
        // AbsSeekBar's default key increment is a twentieth of its max, so each right key press is
        // one such step. The idle after the loop lets listeners' posted updates run.
        for (int i = 0; i < steps; i++) {
            bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        idle();
    }

    private static void tapAction(Activity activity, int titleRes) {
        // The action list is the latest dialog shown, so the activity must already be set up.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        String title = activity.getString(titleRes);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item is a Pair whose second element is the title's string resource id. Matching
            // is on that id, and the resolved title is used only in the error message.
            android.util.Pair<?, ?> action = (android.util.Pair<?, ?>) list.getAdapter().getItem(i);
            if (action.second.equals(titleRes)) {
                list.performItemClick(null, i, i);
                idle();
                // Every action finishes the activity once it is chosen.
                assertTrue(activity.isFinishing());
                return;
            }
        }
        throw new AssertionError("no action " + title);
    }
}
