/*
 * Coordinator behaviour that measures its child exactly as AppBarLayout.ScrollingViewBehavior
 * does, and writes the height already used by other children into a reused Toast's text.
 */
package com.talvovo.devotion.ui.views;

import android.view.View;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class TableLayoutBehaviour extends AppBarLayout.ScrollingViewBehavior {

	Toast toast;

	@Override
	public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
		// The Toast is created once, on the first measure, and afterwards only has its text
		// replaced.
		if (toast == null) {
			toast = Toast.makeText(parent.getContext(), "", Toast.LENGTH_SHORT);
		}
		toast.setText("heightUsed:" + heightUsed);
		return super.onMeasureChild(parent, child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
	}

}
