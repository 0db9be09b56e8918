package com.talvovo.devotion.ui.views;

/**
 * The host of the fonts page, which signs the user in and imports font files for it
 */

public interface LoadingView {
	/**
	 * Starts the sign-in that Grace fonts need; requestFontImport lets the user pick a font file.
	 */
	void requestSignIn();
	void requestFontImport();
}
