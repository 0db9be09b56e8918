package com.talvovo.devotion.ui.views;

/**
 * A file picker that can be shown and dismissed, receiving picked files.
 */
public interface FilePickerView extends FileResultListener {
	void show();

	boolean isShowing();

	void dismiss();
}
