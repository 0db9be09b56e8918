package com.talvovo.devotion.ui.views;

import com.talvovo.devotion.data.style.ShapeStyle;

/**
 * A listener that is notified when an item has been picked
 */

public interface ItemSelectionListener {
	/**
	 * Called with the shape style the user picked.
	 */
	void onItemPicked(ShapeStyle item);
}
