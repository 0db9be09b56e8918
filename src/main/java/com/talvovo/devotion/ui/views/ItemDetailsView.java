package com.talvovo.devotion.ui.views;

import com.talvovo.devotion.data.style.ShapeStyle;

/**
 * A view that displays a single shape style item and can open the image picker for it.
 */
public interface ItemDetailsView extends ReadinessCheck {
	void showItem(ShapeStyle item);
}
