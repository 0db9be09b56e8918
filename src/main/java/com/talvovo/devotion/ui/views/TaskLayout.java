/*
 * Row of floating buttons for a DevotionItem: share its text, or open the item's verse, reference
 * or header URI. setData stores the item and shows only the buttons it has data for. onTaskClick,
 * wired through ButterKnife, picks the URI for the clicked button and opens it. With no item set,
 * all buttons are hidden and clicks are ignored.
 */
package com.talvovo.devotion.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.talvovo.devotion.R;
import com.talvovo.devotion.dailybibleverse.DevotionItem;
import com.talvovo.devotion.util.ClipboardUtils;
import com.talvovo.devotion.util.ShareUtils;

import org.jsoup.internal.StringUtil;

public final class TaskLayout extends LinearLayout {

	@BindView(R.id.share) public FloatingActionButton share;
	@BindView(R.id.read_versions) public FloatingActionButton readVersions;
	@BindView(R.id.read_chapter) public FloatingActionButton readChapter;
	@BindView(R.id.read_site) public FloatingActionButton readSite;

	private DevotionItem data;

	public TaskLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.view_task_layout, this, true);
		// Binding must run after inflation so that the four annotated fields find their views.
		ButterKnife.bind(this, this);

		// mutate gives each icon its own drawable state, so the white tint doesn't spread to other
		// users of the same drawable.
		share.getDrawable().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		readVersions.getDrawable().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		readChapter.getDrawable().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		readSite.getDrawable().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
	}

	private void updateVisibility() {
		if (data != null) {
			int shVis, rdVerVis, rdChpVis, rdSiteVis;
			// Share shows only when the description has non-blank text; each read button shows
			// only when its URI is non-null.
			shVis = StringUtil.isBlank(data.description) ? View.GONE : View.VISIBLE;
			rdVerVis = data.verseUri == null ? View.GONE : View.VISIBLE;
			rdChpVis = data.referenceUri == null ? View.GONE : View.VISIBLE;
			rdSiteVis = data.headerUri == null ? View.GONE : View.VISIBLE;
			setButtonsVisibility(shVis, rdVerVis, rdChpVis, rdSiteVis);
		} else {
			setButtonsVisibility(View.GONE, View.GONE, View.GONE, View.GONE);
		}
	}

	private void setButtonsVisibility(int shVis, int rdVerVis, int rdChpVis, int rdSiteVis) {
		share.setVisibility(shVis);
		readVersions.setVisibility(rdVerVis);
		readChapter.setVisibility(rdChpVis);
		readSite.setVisibility(rdSiteVis);
	}

	@OnClick({R.id.share, R.id.read_versions, R.id.read_chapter, R.id.read_site})
	public void onTaskClick(View view) {
		if (data == null) {
			return;
		}
		Uri uri;
		switch (view.getId()) {
			case R.id.read_versions:
				uri = data.verseUri;
				break;
			case R.id.read_chapter:
				uri = data.referenceUri;
				break;
			case R.id.read_site:
				uri = data.headerUri;
				break;
			case R.id.share:// handle separately
				// Share first copies the title and description to the clipboard when the title
				// is not blank. It then shares the description.
				if (!StringUtil.isBlank(data.title)) {// copy to clipboard
					ClipboardUtils.copyToClipboard(data.title, data.description);
				}
				ShareUtils.shareText(view.getContext(),
						getContext().getString(R.string.action_share), null, data.description);
			// The share branch falls into this return as well, so the URI opening below runs only
			// for the three read buttons.
			default:
				return;
		}
		if (uri == null) {
			return;
		}
		ShareUtils.openUri(view.getContext(), uri);
	}

	public void setData(DevotionItem data) {
		this.data = data;
		// Visibility is refreshed on every call, and a null item hides all four buttons.
		updateVisibility();
	}

}
