/*
 * Callback for handling a back press, answering with a boolean result.
 */
package com.talvovo.devotion.ui.activities;

public interface BackPressListener {

   boolean onBackPressed();
}
