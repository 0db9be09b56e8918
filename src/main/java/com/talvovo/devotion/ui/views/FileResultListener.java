package com.talvovo.devotion.ui.views;

import java.io.File;

/**
 * A listener that is notified when a file is picked
 */
public interface FileResultListener {
	/**
	 * Called with the file the user picked.
	 */
	void onFilePicked(File file);
}
