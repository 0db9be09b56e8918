/*
 * Registration point through which back-press listeners are added and removed.
 */
package com.talvovo.devotion.ui.activities;

public interface BackPressRegistry {

    void addBackPressListener(BackPressListener listener);

    void removeBackPressListener(BackPressListener listener);
}
