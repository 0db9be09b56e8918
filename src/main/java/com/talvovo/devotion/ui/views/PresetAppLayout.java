/*
 * Lists every file name under the presets asset folder as an AppItem while the view is
 * constructed, so the list is filled once and never refreshed. Each style file is read only when
 * its row is picked.
 */
package com.talvovo.devotion.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import com.talvovo.devotion.data.style.ShapeStyle;
import com.talvovo.devotion.util.BookPaths;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The presets that ship with the app, one JSON file each in the assets folder "presets", titled
 * by file name.
 */
public class PresetAppLayout extends PresetLayoutBase {
	private static final String PRESETS_DIR = "presets";

	public PresetAppLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadPresets();
	}

	private void loadPresets() {
		List<PresetItem> items = new ArrayList<>();
		try {
			String[] names = getContext().getAssets().list(PRESETS_DIR);
			// A null listing or an IOException leaves the list empty, but setItems still runs and
			// resets any checked row.
			if (names != null) {
				for (String name : names) {
					items.add(new AppItem(PRESETS_DIR + "/" + name));
				}
			}
		} catch (IOException e) {
			timber.log.Timber.e(e);
		}
		setItems(items);
	}

	private static class AppItem extends PresetLayoutBase.PresetItem {
		private final String assetPath;

		AppItem(String assetPath) {
			super(BookPaths.getFileNameWithoutExtension(new File(assetPath)));
			this.assetPath = assetPath;
		}

		@Override
		public ShapeStyle loadPreset() {
			return ShapeStyle.loadFromAsset(assetPath);
		}
	}
}
