// Stand-in for the rarepebble colour picker library's colour observer (not served by a registry).
package com.rarepebble.colorpicker;

/**
 * Told each time the picked colour changes.
 */
public interface ColorObserver {
    void updateColor(ObservableColor color);
}
