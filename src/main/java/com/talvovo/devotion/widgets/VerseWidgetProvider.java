package com.talvovo.devotion.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * The verse widget a home screen can place. WidgetVerseConfigureActivity configures a new one;
 * the system's updates go to VerseWidgetJobService.
 */
public class VerseWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        VerseWidgetJobService.requestUpdate(context, appWidgetIds, false);
    }
}
