package com.talvovo.devotion.ui.views;

/**
 * Interface implemented by components that let the user pick a background image
 */

public interface ReadinessCheck {
	/**
	 * Opens the image picker and returns whether one was started; the image comes back later.
	 */
	boolean pickImage();
}
