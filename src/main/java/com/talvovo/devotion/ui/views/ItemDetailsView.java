package com.talvovo.devotion.ui.views;

import com.talvovo.devotion.data.style.ShapeStyle;

/**
 * A readiness-checked view that displays a single shape style item.
 */
public interface ItemDetailsView extends ReadinessCheck {
	void showItem(ShapeStyle item);
}
