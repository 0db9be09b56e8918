/*
 * Bottom-sheet card with a title and bookmark, share and copy buttons whose clicks are forwarded
 * to a TaskActionListener. expand, collapse and isExpanded act on the BottomSheetBehavior attached
 * to this view, so the view must sit in a CoordinatorLayout with that behaviour.
 */
package com.talvovo.devotion.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.talvovo.devotion.R;

public class TaskBottomView extends CardView implements View.OnClickListener {

	private TextView titleView;
	private TaskActionListener callback;

	public TaskBottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.task_bottom_view, this, true);
		titleView = findViewById(R.id.title);
		findViewById(R.id.bookmark).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.copy).setOnClickListener(this);
	}

	public void collapse() {
		// BottomSheetBehavior.from throws IllegalArgumentException when this view has no
		// BottomSheetBehavior in its layout params.
		BottomSheetBehavior.from(this).setState(BottomSheetBehavior.STATE_COLLAPSED);
	}

	public boolean isExpanded() {
		return BottomSheetBehavior.from(this).getState() == BottomSheetBehavior.STATE_EXPANDED;
	}

	public void expand() {
		BottomSheetBehavior.from(this).setState(BottomSheetBehavior.STATE_EXPANDED);
	}

	@Override
	public void onClick(View v) {
		// Clicks that arrive before setCallback, or after it was set to null, are dropped.
		if (callback == null)
			return;
		// Each id maps to one listener method; clicks on the title or any other view fall through
		// with no call.
		switch (v.getId()) {
		case R.id.share:
			callback.onShareClick();
			break;
		case R.id.copy:
			callback.onCopyClick();
			break;
		case R.id.bookmark:
			callback.onBookmarkClick();
			break;
		}
	}

	/**
	 * Sets the listener to be called when an action button is clicked.
	 *
	 * @param listener The action listener to use.
	 */
	public void setCallback(TaskActionListener listener) {
		callback = listener;
	}

	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	// listener interface
	public interface TaskActionListener {
		void onShareClick();
		void onCopyClick();
		void onBookmarkClick();
	}
}
