package com.talvovo.devotion.ui.views;

/**
 * Interface implemented by components which accept a FileResultListener
 */
public interface FilePickerHost {
	/**
	 * Registers the listener that receives picked files.
	 */
	void attachListener(FileResultListener listener);
}
