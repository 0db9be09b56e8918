/*
 * Card that shows one DevotionItem: its icon, its title resource, the item's title text as
 * content, a TaskLayout and a heading line. The constructor inflates votd_card into this view and
 * binds the fields, and setData fills them. A tap on the heading opens the item's link once
 * setData has stored an item.
 */
package com.talvovo.devotion.ui.cards;

import android.content.Context;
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
import com.talvovo.devotion.util.ShareUtils;
import com.talvovo.devotion.util.ViewUtils;

public class VotdCard extends CardView {

    @BindView(R.id.site_title)
    TextView tvTitle;
    @BindView(R.id.feed_content)
    TextView tvContent;
    @BindView(R.id.feed_copyright)
    TextView tvCopyright;
    @BindView(R.id.site_icon)
    ImageView ivIcon;
    @BindView(R.id.task_layout)
    TaskLayout taskLayout;

    /**
     * Null until setData runs. onCopyrightClicked checks it before reading the link.
     */
    DevotionItem devotion;

    public VotdCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Attaching the layout to this card lets ButterKnife.bind find the views on the card
        // itself.
        LayoutInflater.from(context).inflate(R.layout.votd_card, this, true);
        ButterKnife.bind(this, this);
    }

    @OnClick(R.id.feed_copyright)
    void onCopyrightClicked(View view) {
        if (devotion != null)
            ShareUtils.openUri(view.getContext(), devotion.link);
    }

    /**
     * item must be non-null. Unlike DevotionCard, the content is item.getTitle() set as is, with
     * its text direction taken from item.rtl.
     */
    public void setData(DevotionItem item) {
        devotion = item;

        ivIcon.setImageResource(devotion.iconRes);
        tvTitle.setText(item.titleRes);
        ViewUtils.setTextDirectionRtl(tvContent, item.rtl);
        tvContent.setText(item.getTitle());
        taskLayout.setData(item);

        // Heading links are neither auto-detected nor clickable, so the tap goes to
        // onCopyrightClicked.
        tvCopyright.setAutoLinkMask(0);
        tvCopyright.setLinksClickable(false);
        tvCopyright.setText(item.heading);
    }
}
