package com.talvovo.devotion.widgets;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;

import com.talvovo.devotion.R;
import com.talvovo.devotion.data.feeds.Feed;
import com.talvovo.devotion.data.style.ShapeStyle;
import com.talvovo.devotion.ui.activities.WidgetActionActivity;
import com.talvovo.devotion.ui.views.AutoResizeTextView;
import com.talvovo.devotion.util.HtmlUtils;
import com.talvovo.devotion.util.ScreenUtils;

import org.jsoup.internal.StringUtil;

/**
 * Draws the verse widget. The configuration preview and the home screen widget show the same
 * text: the verse, its reference and version, and the feed's short widget notice, coloured and
 * aligned by the style, with a drop cap when the style asks for one. The home screen gets it as
 * one picture of the styled background and text, because RemoteViews carry neither a custom
 * drawable nor a custom typeface.
 */
public final class WidgetRenderer {
    private static final float REFERENCE_SCALE = 0.75f;
    private static final float NOTICE_SCALE = 0.5f;

    private WidgetRenderer() {
    }

    /**
     * An empty feed gives empty text.
     */
    public static Spanned renderPreview(ShapeStyle style, Feed feed) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        if (feed == null || StringUtil.isBlank(feed.text)) {
            return text;
        }
        text.append(feed.text.trim());
        // verseDropCap 0..100 enlarges the first letter by up to twice its size.
        if (style.scaleFactor > 0) {
            text.setSpan(new RelativeSizeSpan(style.getScale()), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (!StringUtil.isBlank(feed.reference)) {
            text.append('\n');
            int start = text.length();
            text.append(HtmlUtils.fromHtml(feed.reference));
            if (!StringUtil.isBlank(feed.version)) {
                text.append(" (").append(feed.version).append(')');
            }
            text.setSpan(new RelativeSizeSpan(REFERENCE_SCALE), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (!StringUtil.isBlank(feed.widgetCopyright)) {
            text.append('\n');
            int start = text.length();
            text.append(feed.widgetCopyright);
            text.setSpan(new RelativeSizeSpan(NOTICE_SCALE), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        text.setSpan(new ForegroundColorSpan(style.tintColor), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        Layout.Alignment alignment = getAlignment(style.layout);
        if (alignment != null) {
            text.setSpan(new AlignmentSpan.Standard(alignment), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return text;
    }

    /**
     * verseAlignStyle: 0 leaves the text as it flows, 1 left, 2 centre, 3 right.
     */
    private static Layout.Alignment getAlignment(int layout) {
        switch (layout) {
            case 1:
                return Layout.Alignment.ALIGN_NORMAL;
            case 2:
                return Layout.Alignment.ALIGN_CENTER;
            case 3:
                return Layout.Alignment.ALIGN_OPPOSITE;
            default:
                return null;
        }
    }

    /**
     * The widget as the preview shows it, drawn at the style's size. Null without a style. A tap
     * opens the widget's action list.
     */
    public static RemoteViews buildRemoteViews(Context context, int widgetId, ShapeStyle style, Feed feed) {
        if (style == null) {
            return null;
        }
        Spanned text = renderPreview(style, feed);
        Bitmap bitmap = drawWidget(context, style, text);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_verse);
        views.setImageViewBitmap(R.id.widget_image, bitmap);
        views.setContentDescription(R.id.widget_image, text.toString());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent tap = PendingIntent.getActivity(context, widgetId,
                WidgetActionActivity.createIntent(context, widgetId), flags);
        views.setOnClickPendingIntent(R.id.widget_image, tap);
        return views;
    }

    /**
     * Lays the text out in a view set up like the configuration preview and draws it.
     */
    private static Bitmap drawWidget(Context context, ShapeStyle style, Spanned text) {
        int width = ScreenUtils.dpToPx(style.width);
        int height = ScreenUtils.dpToPx(style.height);
        AutoResizeTextView view = new AutoResizeTextView(context);
        view.setText(text);
        view.setPadding(style.getMinWidth(), style.getMinHeight(), style.getMaxWidth(), style.getMaxHeight());
        view.setMinTextSize(ShapeStyle.baseBorder);
        view.setMaxTextSize(ShapeStyle.baseSize);
        view.setBackground(style.createDrawable());
        view.setGravity(Gravity.CENTER_VERTICAL);

        Typeface typeface = style.hasFont() ? style.getFont().getTypeface() : null;
        if (style.fontType == -1 || typeface == null) {
            typeface = view.getTypeface();
        }
        // As in the preview: shadow means bold and outline italic.
        int typefaceStyle = (style.verseBold ? Typeface.BOLD : 0) | (style.verseItalic ? Typeface.ITALIC : 0);
        view.setTypeface(typeface, typefaceStyle);
        view.setShadowLayer(style.textShadowRadius, style.getLeftOffset(), style.getTopOffset(), style.textShadowColor);

        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        view.measure(widthSpec, heightSpec);
        view.layout(0, 0, width, height);
        // The fitted text size takes effect with a second layout pass.
        view.autoResize();
        view.measure(widthSpec, heightSpec);
        view.layout(0, 0, width, height);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
