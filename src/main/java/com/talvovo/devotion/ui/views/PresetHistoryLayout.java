/*
 * Shows the saved preset history as a list, newest first, built once when the view is created.
 * loadHistory reads the .preset files in the history folder and sorts them by modification time.
 * It deletes all but the ten newest, along with any image file their preset points to, and hands
 * one HistoryItem per remaining file to the base layout. Each HistoryItem keeps its file and reads
 * the preset only when loadPreset is called.
 */
package com.talvovo.devotion.ui.views;

import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import com.talvovo.devotion.App;
import com.talvovo.devotion.data.style.ShapeStyle;
import com.talvovo.devotion.util.BookPaths;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jsoup.internal.StringUtil;

public class PresetHistoryLayout extends PresetLayoutBase {

	public PresetHistoryLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadHistory();
	}

	/**
	 * Orders files by modification time, newest first, so index 0 is the newest and the oldest
	 * file ends up last, where the trimming loop removes it.
	 */
	private static Comparator<File> getReverseLastModifiedComparator() {
		return new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				if (f1.lastModified() < f2.lastModified())
					return 1;
				else if (f1.lastModified() > f2.lastModified())
					return -1;
				else
					return 0;
			}
		};
	}

	protected void loadHistory() {
		List<PresetItem> items = new ArrayList<>();
		// The name check lowercases first, so a name ending in .PRESET is accepted as well.
		File[] filesArray = BookPaths.getSubDir("history").listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// only return files with file ending '.preset'
				return name.toLowerCase().endsWith(".preset");
			}
		});
		List<File> files = new ArrayList<File>(Arrays.asList(filesArray));
		Collections.sort(files, getReverseLastModifiedComparator());
		// Trims from the end of the sorted list, so with 13 files the three oldest are deleted
		// before any item is built. Each preset is loaded first so that its image file can be
		// deleted along with it.
		while(files.size() > 10) {
			int lastPos = files.size() - 1;
			File lastFile = files.get(lastPos);
			HistoryItem lastItem = new HistoryItem(lastFile);
			ShapeStyle style = lastItem.loadPreset();
			if (style != null && style.hasImageFile()) {
				File imageFile = style.getImageFile();
				imageFile.delete();
			}
			lastFile.delete();
			files.remove(lastPos);
		}
		for (File file : files) {
			HistoryItem item = new HistoryItem(file);
			items.add(item);
		}
		super.setItems(items);
	}

	private static class HistoryItem extends PresetLayoutBase.PresetItem {

		private final File file;

		HistoryItem(File file) {
			super(buildTitle(file));
			this.file = file;
		}

		/**
		 * If the base name is all digits, it is parsed as milliseconds since the epoch and shown as
		 * a date and time. Any other name is shown as it is.
		 */
		private static String buildTitle(File file) {
			String name = BookPaths.getFileNameWithoutExtension(file);
			if (StringUtil.isNumeric(name)) {
				Date date = new Date(Long.parseLong(name));
				// Uses the locale's best pattern for these fields on API 18 and later, and the
				// fixed pattern on older versions.
				String format = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
						DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMM/dd/yyyy hh:mm:ss aa") :
						"MMM/dd/yyyy hh:mm:ss aa";
				CharSequence time = DateFormat.format(format, date);
				name = time.toString();
				if (App.isDebugMode()) {
					name += "\n" + file.getName();
				}
			}
			return name;
		}

		@Override
		public ShapeStyle loadPreset() {
			return ShapeStyle.loadFromFile(file);
		}
	}
}
