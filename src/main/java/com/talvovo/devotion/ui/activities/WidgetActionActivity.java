/*
 * Shows a small popup menu when a home-screen verse widget is tapped, then runs the chosen action
 * for that widget's id. createIntent packs the id into the launching intent. onCreate reads the id
 * back, presets a cancelled result, builds the menu through buildActions and ActionAdapter, and
 * shows it in a dialog. Each choice is dispatched by its title resource, and every choice or
 * cancel finishes the activity. A missing widget id falls back to opening MainActivity.
 */
package com.talvovo.devotion.ui.activities;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.talvovo.devotion.R;
import com.talvovo.devotion.data.feeds.Feed;
import com.talvovo.devotion.data.style.ShapeStyle;
import com.talvovo.devotion.repository.FeedRepository;
import com.talvovo.devotion.data.settings.AppPrefs;
import com.talvovo.devotion.util.ClipboardUtils;
import com.talvovo.devotion.util.HtmlUtils;
import com.talvovo.devotion.util.ShareUtils;
import com.talvovo.devotion.util.ViewUtils;
import com.talvovo.devotion.widgets.VerseWidgetJobService;

public class WidgetActionActivity extends AppCompatActivity {
    /**
     * Id of the widget that launched this menu; INVALID_APPWIDGET_ID when the intent carried none.
     */
    private int widgetId;
    /**
     * Carries the widget id for the cancelled result set in onCreate.
     */
    private Intent resultIntent = new Intent();

    public static Intent createIntent(Context context, int widgetId) {
        Intent intent = new Intent(context, WidgetActionActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Stamps the creation time next to the widget id; nothing in this activity reads it back.
        bundle.putLong("TIME", System.currentTimeMillis());
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Menu order is Today, Bible, optional Share, Refresh, Settings, so the list holds four or
     * five rows. Share is added only when the widget has a saved preset whose feed exists and has
     * non-blank text. Because onClick dispatches on the title resource rather than the position, a
     * missing Share row does not shift the other actions.
     */
    private ActionAdapter buildActions() {
        ActionAdapter adapter = new ActionAdapter(this);
        adapter.addAction(R.drawable.ic_hands, R.string.action_today);
        adapter.addAction(R.drawable.ic_import_contacts_black_24dp, R.string.bible);

        ShapeStyle style = ShapeStyle.loadPreset(widgetId);
        if (style != null) {
            Feed feed = FeedRepository.getFeed(style.feedSite);
            if (feed != null) {
                if (!org.jsoup.internal.StringUtil.isBlank(feed.text)) {
                    adapter.addAction(R.drawable.ic_share_black_24dp, R.string.action_share);
                }
            }
        }

        adapter.addAction(R.drawable.ic_refresh_black_24dp, R.string.action_refresh);
        adapter.addAction(R.drawable.ic_settings_black_24dp, R.string.action_settings);
        return adapter;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the window and dialog are created with
        // it. The dark app theme maps to the dark variant and any other theme to the light one.
        int theme = AppPrefs.ThemePrefs.getThemeResId() == R.style.AppTheme_Dark
                ? R.style.AppTheme_Dark2_NoActionBar
                : R.style.AppTheme_Light2_NoActionBar;
        setTheme(theme);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        super.overridePendingTransition(R.anim.grow_from_middle, android.R.anim.fade_out);
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        } else {
            widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        }

        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // No other line calls setResult, so the caller always gets RESULT_CANCELED with the widget
        // id, whichever action is chosen.
        setResult(RESULT_CANCELED, resultIntent);

        // Without a widget id there is nothing to act on, so MainActivity.start is called with 0
        // and the menu closes before any dialog is built.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            MainActivity.start(this, 0);
            finish();
            return;
        }

        final ActionAdapter adapter = buildActions();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Passing -1 leaves no row checked. A null item gives title 0, which, like Today, falls to
        // the default branch and starts MainActivity with 0; Bible starts it with 2.
        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                Pair<Integer, Integer> pair = adapter.getItem(which);
                int titleResId = pair != null ? pair.second : 0;

                switch (titleResId) {
                    case R.string.bible: {
                        MainActivity.start(WidgetActionActivity.this, 2);
                    }
                    break;
                    case R.string.action_share: {
                        shareVerse();
                    }
                    break;
                    case R.string.action_refresh: {
                        // Asks the job service to update only this one widget, with the flag set
                        // to true.
                        VerseWidgetJobService.requestUpdate(WidgetActionActivity.this, new int[]{widgetId}, true);
                    }
                    break;
                    case R.string.action_settings: {
                        WidgetVerseConfigureActivity.start(WidgetActionActivity.this, widgetId);
                    }
                    break;
                    default: {
                        MainActivity.start(WidgetActionActivity.this, 0);
                    }
                    break;
                }
                // Every choice ends the activity, including those that start another screen.
                finish();
            }
        });
        builder.setCancelable(true);
        // A back press, or a touch outside the dialog (enabled below), cancels it, and that also
        // ends the activity.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
                finish();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Re-reads the preset and feed instead of reusing what buildActions saw, and does nothing when
     * either is missing or the text is blank. Example: reference R, text T and version V give the
     * share text "R - T (V)", where R is first passed through HtmlUtils.fromHtml. T and that share
     * text both go to ClipboardUtils.copyToClipboard before the share sheet opens.
     */
    void shareVerse() {
        ShapeStyle style = ShapeStyle.loadPreset(widgetId);
        if (style != null) {
            Feed feed = FeedRepository.getFeed(style.feedSite);
            if (feed != null) {
                if (!org.jsoup.internal.StringUtil.isBlank(feed.text)) {
                    String toClipboard = feed.text;
                    String shareText = String.format("%s - %s (%s)", HtmlUtils.fromHtml(feed.reference), feed.text, feed.version);

                    if (!org.jsoup.internal.StringUtil.isBlank(toClipboard)) {
                        ClipboardUtils.copyToClipboard(toClipboard, shareText);
                    }

                    ShareUtils.shareText(this, getString(R.string.action_share), null, shareText);
                }
            }
        }
    }

    /**
     * Each item pairs an icon drawable resource (first) with a title string resource (second). The
     * row layout widget_action_item must contain android.R.id.title and android.R.id.icon views.
     */
    static class ActionAdapter extends ArrayAdapter<Pair<Integer, Integer>> {
        ActionAdapter(Context context) {
            super(context, R.layout.widget_action_item, android.R.id.title);
        }

        public void addAction(int iconResId, int titleResId) {
            super.add(new Pair<>(iconResId, titleResId));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ArrayAdapter fills the title view with the Pair's toString; the real title replaces
            // that text below.
            View parentView = super.getView(position, convertView, parent);
            Pair<Integer, Integer> pair = getItem(position);
            if (pair != null) {
                AppCompatTextView itemTitle = parentView.findViewById(android.R.id.title);
                itemTitle.setText(pair.second);

                AppCompatImageView itemImage = parentView.findViewById(android.R.id.icon);
                itemImage.setImageResource(pair.first);

                // The icon takes the title's default text color, with gray as the disabled color,
                // so icons follow the theme chosen in onCreate.
                int primaryColor = itemTitle.getTextColors().getDefaultColor();
                int disabledColor = Color.GRAY;
                ViewUtils.tintImage(itemImage, primaryColor, disabledColor);
            }
            return parentView;
        }
    }
}
