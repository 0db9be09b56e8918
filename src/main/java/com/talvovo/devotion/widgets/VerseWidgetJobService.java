package com.talvovo.devotion.widgets;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.widget.RemoteViews;

import com.talvovo.devotion.dailybibleverse.DevotionItem;
import com.talvovo.devotion.dailybibleverse.FeedLoader;
import com.talvovo.devotion.data.feeds.Feed;
import com.talvovo.devotion.data.style.IntCursor;
import com.talvovo.devotion.data.style.ShapeStyle;
import com.talvovo.devotion.repository.FeedRepository;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Redraws verse widgets from their saved presets and the feed FeedRepository holds for each
 * preset's site. A forced update first fetches the site's newest verse; an unforced one uses the
 * verse already cached. Widgets without a saved preset are left alone.
 */
public class VerseWidgetJobService extends JobService {
    private static final int JOB_ID_BASE = 0x56570000;
    private static final String EXTRA_IDS = "ids";
    private static final String EXTRA_FORCE = "force";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Schedules one job per widget at once. A new request for a widget replaces the one still
     * waiting for it.
     */
    public static void requestUpdate(Context context, int[] ids, boolean force) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null || ids == null) {
            return;
        }
        ComponentName service = new ComponentName(context, VerseWidgetJobService.class);
        for (int id : ids) {
            PersistableBundle extras = new PersistableBundle();
            extras.putIntArray(EXTRA_IDS, new int[]{id});
            extras.putBoolean(EXTRA_FORCE, force);
            JobInfo job = new JobInfo.Builder(JOB_ID_BASE + id, service)
                    .setExtras(extras)
                    .setOverrideDeadline(0)
                    .build();
            scheduler.schedule(job);
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        int[] ids = params.getExtras().getIntArray(EXTRA_IDS);
        boolean force = params.getExtras().getBoolean(EXTRA_FORCE);
        if (ids == null || ids.length == 0) {
            return false;
        }
        final AtomicInteger pending = new AtomicInteger(ids.length);
        for (final int id : ids) {
            final ShapeStyle style = ShapeStyle.loadPreset(id);
            if (style == null || !force) {
                updateWidget(this, id, style);
                pending.decrementAndGet();
                continue;
            }
            IntCursor request = new IntCursor(style.feedSite, new int[0], false, true);
            // The loader saves what it fetches, so both outcomes draw from the cache; a failed
            // fetch keeps the verse cached before.
            FeedLoader.startLoad(request, new FeedLoader.LoadListener() {
                @Override
                public void onLoaded(IntCursor cursor, DevotionItem item) {
                    finish();
                }

                @Override
                public void onError(IntCursor cursor) {
                    finish();
                }

                private void finish() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateWidget(VerseWidgetJobService.this, id, style);
                            if (pending.decrementAndGet() == 0) {
                                jobFinished(params, false);
                            }
                        }
                    });
                }
            });
        }
        // Fetch callbacks run on this (main) thread only after this returns, so a count of zero
        // here means every widget is drawn already.
        return pending.get() > 0;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    private static void updateWidget(Context context, int widgetId, ShapeStyle style) {
        if (style == null) {
            return;
        }
        Feed feed = FeedRepository.getFeed(style.feedSite);
        RemoteViews views = WidgetRenderer.buildRemoteViews(context, widgetId, style, feed);
        if (views != null) {
            AppWidgetManager.getInstance(context).updateAppWidget(widgetId, views);
        }
    }
}
