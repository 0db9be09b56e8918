package com.talvovo.devotion.ui.views;

/**
 * Interface implemented by components that have checks in order to be considered "ready"
 */

public interface ReadinessCheck {
	/**
	 * Returns whether this component's checks pass and it counts as ready.
	 */
	boolean isReady();
}
