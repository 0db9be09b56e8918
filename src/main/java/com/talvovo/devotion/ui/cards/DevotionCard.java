/*
 * Card that shows one DevotionItem: an icon, a title string resource, the item's version text
 * parsed from HTML with its links removed, a TaskLayout for the same item, and a heading line. The
 * constructor inflates the layout into this view and binds the annotated fields, so setData can be
 * called right after construction. A tap on the heading line opens the item's link, and does
 * nothing until setData has stored an item.
 */
package com.talvovo.devotion.ui.cards;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvovo.devotion.R;
import com.talvovo.devotion.dailybibleverse.DevotionItem;
import com.talvovo.devotion.ui.views.TaskLayout;
import com.talvovo.devotion.util.HtmlUtils;
import com.talvovo.devotion.util.ShareUtils;

public class DevotionCard extends CardView {

    /**
     * Null until setData is first called. onCopyrightClicked checks it before reading the link.
     */
    DevotionItem devotion;
    @BindView(R.id.site_icon)
    ImageView ivIcon;
    @BindView(R.id.site_title)
    TextView tvTitle;
    @BindView(R.id.feed_content)
    TextView tvContent;
    @BindView(R.id.feed_copyright)
    TextView tvCopyright;
    @BindView(R.id.task_layout)
    TaskLayout taskLayout;

    public DevotionCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // attachToRoot is true, so the layout's views become children of this card and
        // ButterKnife.bind can find them on the card itself.
        LayoutInflater.from(context).inflate(R.layout.devotion_card, this, true);
        ButterKnife.bind(this, this);
    }

    /**
     * Copies the text into a new SpannableString and removes every URLSpan, so links in the HTML
     * lose their click behaviour while other spans stay.
     */
    private Spannable stripLinks(Spanned text) {
        Spannable result = new SpannableString(text);
        URLSpan[] urls = result.getSpans(0, result.length(), URLSpan.class);

        for (URLSpan span : urls)
            result.removeSpan(span);

        return result;
    }

    @OnClick(R.id.feed_copyright)
    void onCopyrightClicked(View view) {
        if (devotion != null)
            ShareUtils.openUri(view.getContext(), devotion.link);
    }

    /**
     * item must be non-null, since it is dereferenced right away. iconRes is used as a drawable
     * resource id.
     */
    public void setData(DevotionItem item) {
        devotion = item;

        ivIcon.setImageResource(devotion.iconRes);
        tvTitle.setText(devotion.titleRes);
        Spanned html = HtmlUtils.fromHtml(item.version);
        tvContent.setText(stripLinks(html));
        taskLayout.setData(item);

        // Auto-linking is off and links are not clickable, so the heading text does not turn into
        // separate links and a tap reaches onCopyrightClicked.
        tvCopyright.setAutoLinkMask(0);
        tvCopyright.setLinksClickable(false);
        tvCopyright.setText(item.heading);
    }
}
