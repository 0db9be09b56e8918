package com.talvovo.devotion.ui.views;

/**
 * Interface to signify a view as having a loading indicator
 */

public interface LoadingView {
	/**
	 * Shows this view's loading indicator; hideProgress removes it again.
	 */
	void showProgress();
	void hideProgress();
}
