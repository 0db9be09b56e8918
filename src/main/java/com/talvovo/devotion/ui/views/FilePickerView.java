package com.talvovo.devotion.ui.views;

/**
 * A colour picker that can be closed with or without its colour, receiving picked files.
 */
public interface FilePickerView extends FileResultListener {
	void closePicker();

	boolean isShowing();

	void dismiss();
}
