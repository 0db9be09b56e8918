/*
 * A font picker panel that edits the font of one ShapeStyle across four tabs whose positions equal
 * the style's fontType: 0 built-in fonts, 1 remote (Google) fonts, 2 Grace fonts and 3 user font
 * files. Each tab is backed by a process-wide singleton adapter, so checked rows and loaded lists
 * outlive any one layout. onItemPicked stores the style, shows its tab and loads the remote lists
 * through FontDao. Clicking an available font checks it in its adapter, unchecks the other three,
 * applies it to the style and tells effectsListener. Clicking a font that is not on disk queues a
 * DownloadManager download and starts DownloadProgressTask, which polls the adapters and refreshes
 * the lists until no download is active.
 */
package com.talvovo.devotion.ui.views;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;
import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.data.fonts.BaseFont;
import com.talvovo.devotion.data.fonts.FileFont;
import com.talvovo.devotion.data.fonts.GraceFont;
import com.talvovo.devotion.data.fonts.NamedFont;
import com.talvovo.devotion.data.fonts.RemoteFont;
import com.talvovo.devotion.data.style.ShapeStyle;
import com.talvovo.devotion.database.FontDao;
import com.talvovo.devotion.util.BookPaths;
import com.talvovo.devotion.util.DefaultFonts;
import com.talvovo.devotion.util.FileUtils;
import com.talvovo.devotion.util.NetworkUtils;
import com.talvovo.views.progress.ProgressView;
import com.talvovo.views.progress.ProgressWheel;

import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * onItemPicked must run before any tab is selected or row clicked: the adapters' get methods and
 * every click handler read selection.fontType and write the chosen font into selection.
 */
public class FontsLayout extends RelativeLayout implements ItemSelectionListener,
		FontPickerView {
	
	/**
	 * The polling task last started, or null before the first download; a new one replaces it only
	 * once its running flag is false.
	 */
	DownloadProgressTask downloadTask;

	@BindView(android.R.id.list)
	ListView listView;

	@BindView(R.id.progress)
	ProgressView progressView;

	@BindView(R.id.tab_layout)
	TabLayout tabLayout;
	/**
	 * The style being edited; each tab's click handler applies the chosen font to it.
	 */
	private ShapeStyle selection;
	/**
	 * Told to show the style again after each font change.
	 */
	private ItemDetailsView effectsListener;
	/**
	 * Asked to start a font import or a sign-in.
	 */
	private LoadingView fontsListener;

	public FontsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUp(context);
	}

	/**
	 * Inflation attaches the layout to this view first, so ButterKnife can then find the list,
	 * progress and tab views inside it before the tab listener is added.
	 */
	private void setUp(Context context) {
		LayoutInflater.from(context).inflate(R.layout.fonts_layout, this, true);
		ButterKnife.bind(this, this);
		tabLayout.addOnTabSelectedListener(tabListener);
	}

	/**
	 * Takes a font produced outside the click handlers, such as an imported file or a Grace font
	 * whose download was just requested. A file font becomes the checked row of the file tab and
	 * the style's font, with the other three tabs unchecked so only one row is marked. Remote and
	 * Grace fonts keep their state in the font object itself (downloadId), so for them only the
	 * visible list is redrawn.
	 */
	@Override
	public void selectFont(BaseFont font) {
		if (font instanceof FileFont) {
			FileFontAdapter adapter = FileFontAdapter.get(selection);
			adapter.addFont((FileFont) font);
			// The new file is row 1: it becomes the checked row and the style's font.
			adapter.setSelectedPosition(1);
			adapter.notifyDataSetChanged();
			DefaultFontAdapter.get(selection).setSelectedPosition(-1);
			GoogleFontAdapter.get(selection).setSelectedPosition(-1);
			GraceFontAdapter.get(selection).setSelectedPosition(-1);
			selection.applyFont(font, true);
			effectsListener.showItem(selection);
		} else if (font instanceof RemoteFont) {
			refreshGoogleFonts();
		} else if (font instanceof GraceFont) {
			refreshGraceFonts();
		}
	}

	/**
	 * Stops the polling task. running is cleared at once rather than when the worker exits, so the
	 * next startDownloadPolling can start a new task right away.
	 */
	@Override
	public void stopDownloadPolling() {
		if (downloadTask != null) {
			// cancel(true) interrupts the worker, which spends most of its time in Thread.sleep,
			// so the InterruptedException ends its loop.
			downloadTask.cancel(true);
			downloadTask.running = false;
		}
	}

	@Override
	public void startDownloadPolling() {
		// Only one task polls at a time; a running task rereads the adapters' counts and
		// downloadIds each pass, so a download queued while it runs is picked up on its next pass.
		if (!DownloadProgressTask.isRunning(downloadTask)) {
			// Fetched with a null style so no checked row is changed.
			GoogleFontAdapter googleFontAdapter = GoogleFontAdapter.get(null);
			GraceFontAdapter graceFontAdapter = GraceFontAdapter.get(null);
			downloadTask = new DownloadProgressTask(this, googleFontAdapter, graceFontAdapter);
			downloadTask.execute();
		}
	}

	@Override
	public void onItemPicked(final ShapeStyle style) {
		// type also picks the tab index, since tab positions match fontType values.
		selection = style;
		int type = style.fontType;
		// -1 means no font type is set yet; fall back to the first tab
		if (type == -1) {
			type = 0;
		}

		// selectTab is called directly because tab.select() on the tab that is already selected
		// only reaches onTabReselected, which does nothing; when the tab does change, the list is
		// set up twice.
		selectTab(type);
		TabLayout.Tab tab = tabLayout.getTabAt(type);
		if (tab != null) {
			tab.select();
		}

		GoogleFontAdapter googleFonts = GoogleFontAdapter.get(style);
		// Emptied at once so the previous style's remote fonts are not shown while the new ones
		// load; setGoogleFonts fills it again.
		googleFonts.clear();
		googleFonts.notifyDataSetChanged();

		final FontDao fontDao = App.getAnalytics().fontDao();
		fontDao.loadFonts(style.text, this::setGoogleFonts);

		if (App.hasSelection()) {
			// Grace fonts are read synchronously and only when App.hasSelection() is true;
			// otherwise the Grace tab stays empty and asks for sign-in.
			setGraceFonts(fontDao.queryEnabledBySubset(style.text));
		}
	}

	public void hideProgress() {
		progressView.setRefreshing(false);
	}

	/**
	 * Lists the font files found in the custom directory behind a leading "add" row at position 0.
	 * The file list is read once, when the singleton is created; later imports enter it only
	 * through addFont.
	 */
	public static class FileFontAdapter extends BaseAdapter {

		static FileFontAdapter instance;

		private final ArrayList<FileFont> files;
		private final String addLabel;
		/**
		 * An adapter row, not a files index, so 1 is the first file; -1 means none is checked.
		 */
		int selectedPosition;

		FileFontAdapter() {
			selectedPosition = -1;
			addLabel = App.getInstance().getString(R.string.font_add);
			files = new ArrayList<>();
			loadFiles();
		}

		/**
		 * Marks the style's font only when fontType is 3, scanning from row 1 to skip the add row.
		 * Example: files [a, b] with the style's font equal to b selects row 2. When no row
		 * matches, the earlier selectedPosition is kept.
		 */
		static FileFontAdapter get(ShapeStyle selection) {
			if (instance == null) {
				instance = new FileFontAdapter();
			}
			if (selection.fontType == 3) {
				BaseFont font = selection.getFont();
				for (int i = 1; i < instance.getCount(); i++) {
					if (instance.getItem(i).equals(font)) {
						instance.setSelectedPosition(i);
						break;
					}
				}
			}
			return instance;
		}

		private void loadFiles() {
			files.clear();
			// listFiles() returns null when the directory cannot be listed, and the loop would
			// then throw.
			File[] libFiles = BookPaths.getCustomDir().listFiles();
			for (File file: libFiles) {
				// Files whose names end in ".nomedia" are left out of the list.
				if (file.getName().endsWith(".nomedia")) {
					continue;
				}

				FileFont font = new FileFont(file, 0, 0);
				files.add(font);
			}
		}

		void addFont(FileFont font) {
			// Inserting at index 0 moves every existing file down one row; selectedPosition is not
			// shifted here, so the caller sets it again.
			files.add(0, font);
		}

		@Override
		public FileFont getItem(int position) {
			// Row 0 is the add row and has no font; row n maps to files[n - 1].
			if (position == 0) {
				return null;
			} else {
				return files.get(position - 1);
			}
		}

		void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		@Override
		public int getCount() {
			return files.size() + 1;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// With two view types ListView recycles a view only into rows of the same type, so the
			// add row's hidden checkbox never shows up on a file row.
			return position == 0 ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			Context context = parent.getContext();
			if (convertView == null) {
				int resource = R.layout.widget_verse_configure_list_item_radio;
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(resource, parent, false);
				// The checkbox is hidden once, when the view is inflated; recycling by type keeps
				// that view on row 0.
				if (type == 0) {
					View checkbox = convertView.findViewById(android.R.id.checkbox);
					checkbox.setVisibility(GONE);
				}
			}

			TextView tv = convertView.findViewById(android.R.id.text1);
			if (type == 1) {
				FileFont file = getItem(position);

				tv.setText(file.getTitle());
				tv.setTypeface(file.getTypeface());

				// The inflated root is a CheckableLinearLayout; the add row's checked state is
				// never set.
				CheckableLinearLayout linearLayout = (CheckableLinearLayout) convertView;
				linearLayout.setChecked(selectedPosition == position);
			} else {
				tv.setText(addLabel);
			}
			return convertView;
		}
	}

	/**
	 * Offers DefaultFonts.getOptions() behind a row 0 "default" entry; choosing row 0 clears the
	 * style's font instead of applying one.
	 */
	public static class DefaultFontAdapter extends BaseAdapter {

		static DefaultFontAdapter instance;

		final List<NamedFont> options;
		private final String defaultLabel;
		int selectedPosition;

		DefaultFontAdapter() {
			options = DefaultFonts.getOptions();
			selectedPosition = -1;
			defaultLabel = App.getInstance().getString(R.string.font_default);
		}

		/**
		 * Unlike the other adapters, this resets the checked row on every call. fontType -1 or 0
		 * checks row 0 and any other type unchecks all rows. For fontType 0 a matching option then
		 * wins: a font equal to options[2] checks row 3, and a null or unknown font leaves row 0
		 * checked.
		 */
		static DefaultFontAdapter get(ShapeStyle selection) {
			if (instance == null) {
				instance = new DefaultFontAdapter();
			}
			int i;
			switch(selection.fontType) {
				case -1:
				case 0:
					i = 0;
					break;
				default:
					i = -1;
					break;
			}
			instance.setSelectedPosition(i);
			if (selection.fontType == 0) {
				BaseFont font = selection.getFont();
				for (i = 1; i < instance.getCount(); i++) {
					if (instance.getItem(i).equals(font)) {
						instance.setSelectedPosition(i);
						break;
					}
				}
			}
			return instance;
		}

		@Override
		public NamedFont getItem(int position) {
			if (position == 0) {
				return null;
			} else {
				return options.get(position - 1);
			}
		}

		void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		@Override
		public int getCount() {
			return options.size() + 1;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return position == 0 ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			Context context = parent.getContext();
			if (convertView == null) {
				int resource = R.layout.widget_verse_configure_list_item_radio;
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(resource, parent, false);
			}
			TextView tv = convertView.findViewById(android.R.id.text1);
			if (type == 1) {
				NamedFont font = getItem(position);
				tv.setText(font.getTitle());
				tv.setTypeface(font.getTypeface());
			} else {
				tv.setText(defaultLabel);
			}

			// Row 0 can be checked here too, since the default entry is a real choice.
			CheckableLinearLayout linearLayout = (CheckableLinearLayout) convertView;
			linearLayout.setChecked(selectedPosition == position);
			return convertView;
		}
	}

	/**
	 * Remote fonts with no header row, so a list position equals an adapter row. The list is
	 * replaced wholesale by setFonts; getItem, setFonts and clear are synchronized because the
	 * polling thread reads rows while the UI thread may swap the list.
	 */
	public static class GoogleFontAdapter extends BaseAdapter {

		static GoogleFontAdapter instance;

		final List<RemoteFont> fonts;
		int selectedPosition;

		GoogleFontAdapter() {
			fonts = new ArrayList<>();
			selectedPosition = -1;
		}

		/**
		 * A null style, as passed by the polling and refresh paths, returns the instance without
		 * touching the checked row; otherwise the style's font is checked only when fontType is 1.
		 */
		static GoogleFontAdapter get(ShapeStyle selection) {
			if (instance == null) {
				instance = new GoogleFontAdapter();
			}
			if (selection != null && selection.fontType == 1) {
				BaseFont font = selection.getFont();
				for (int i = 0; i < instance.getCount(); i++) {
					if (instance.getItem(i).equals(font)) {
						instance.setSelectedPosition(i);
						break;
					}
				}
			}
			return instance;
		}

		public synchronized void clear() {
			fonts.clear();
		}

		@Override
		public synchronized RemoteFont getItem(int position) {
			// An empty list yields null, which the polling task skips.
			if (fonts.size() <= 0) {
				return null;
			} else {
				// Negative positions map to row 0, positions past the end to the last row.
				position = Math.min(Math.max(position, 0), fonts.size() - 1);
				return fonts.get(position);
			}
		}

		/**
		 * clear() and addAll() run under one lock, so a synchronized reader never sees the list
		 * half replaced; an index taken from an older, larger count is clamped by getItem instead
		 * of throwing.
		 */
		public synchronized void setFonts(List<RemoteFont> fonts) {
			clear();
			this.fonts.addAll(fonts);
		}

		void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		@Override
		public int getCount() {
			return fonts.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The view holder is created once per inflated view and kept in its tag, so later binds
		 * skip the findViewById calls.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = parent.getContext();
			GoogleFontViewHolder holder;
			if (convertView == null) {
				int resource = R.layout.widget_verse_configure_list_item_radio;
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(resource, parent, false);
				holder = new GoogleFontViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (GoogleFontViewHolder) convertView.getTag();
			}

			RemoteFont font = getItem(position);
			holder.bind(font, selectedPosition == position);
			return convertView;
		}

		private static class GoogleFontViewHolder {

			final CheckableLinearLayout root;
			final TextView title;
			final CheckBox checkBox;
			final ProgressWheel progress;

			GoogleFontViewHolder(View root) {
				this.root = (CheckableLinearLayout) root;
				// The background colour is set once, when the holder is created.
				this.root.setBackgroundColor(
						ContextCompat.getColor(root.getContext(), R.color.white_5p));
				title = root.findViewById(android.R.id.text1);
				title.getTypeface();
				checkBox = root.findViewById(android.R.id.checkbox);
				progress = root.findViewById(R.id.progress);
			}

			/**
			 * A downloadId above 0 means a download is queued: the spinner replaces the checkbox
			 * and the checked state is left as it was. Otherwise the checkbox shows only for fonts
			 * on disk, and the row is checked when its position is the adapter's selectedPosition.
			 * spin and stopSpinning are called only when the spinner's state has to change.
			 */
			void bind(RemoteFont font, boolean selected) {
				title.setText(font.getTitle());
				Typeface typeface = font.getTypeface();
				title.setTypeface(typeface);
				boolean inProgress = font.downloadId > 0;
				if (inProgress) {
					checkBox.setVisibility(GONE);
					progress.setVisibility(VISIBLE);
					if (!progress.isSpinning()) {
						progress.spin();
					}
				} else {
					if (progress.isSpinning()) {
						progress.stopSpinning();
					}
					checkBox.setVisibility(font.available() ? VISIBLE : GONE);
					root.setChecked(selected);
					progress.setVisibility(GONE);
				}
			}
		}
	}

	/**
	 * Grace fonts, laid out like the remote list with no header row; getItem returns null for
	 * positions past the end instead of clamping.
	 */
	public static class GraceFontAdapter extends BaseAdapter {

		static GraceFontAdapter instance;

		private ArrayList<GraceFont> fonts;
		int selectedPosition;

		public GraceFontAdapter() {
			fonts = new ArrayList<>();
			selectedPosition = -1;
		}

		/**
		 * A null style returns the instance unchanged; otherwise the style's font is checked only
		 * when fontType is 2.
		 */
		static GraceFontAdapter get(ShapeStyle selection) {
			if (instance == null) {
				instance = new GraceFontAdapter();
			}
			if (selection != null && selection.fontType == 2) {
				BaseFont font = selection.getFont();
				for (int i = 0; i < instance.getCount(); i++) {
					if (instance.getItem(i).equals(font)) {
						instance.setSelectedPosition(i);
						break;
					}
				}
			}
			return instance;
		}

		@Override
		public synchronized GraceFont getItem(int position) {
			// Positions past the end give null, which the polling task skips.
			return position < fonts.size() ? fonts.get(position) : null;
		}

		public synchronized void setFonts(List<GraceFont> fonts) {
			this.fonts.clear();
			this.fonts.addAll(fonts);
		}

		void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		@Override
		public int getCount() {
			return fonts.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = parent.getContext();
			GraceFontViewHolder holder;
			if (convertView == null) {
				int resource = R.layout.widget_verse_configure_list_item_radio;
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(resource, parent, false);
				holder = new GraceFontViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (GraceFontViewHolder) convertView.getTag();
			}

			GraceFont font = getItem(position);
			holder.bind(font, selectedPosition == position);
			return convertView;
		}

		private static class GraceFontViewHolder {

			final CheckableLinearLayout root;
			final TextView title;
			final CheckBox checkBox;
			final ProgressWheel progress;

			GraceFontViewHolder(View root) {
				this.root = (CheckableLinearLayout) root;
				this.root.setBackgroundColor(
						ContextCompat.getColor(root.getContext(), R.color.white_5p));
				title = root.findViewById(android.R.id.text1);
				title.getTypeface();
				checkBox = root.findViewById(android.R.id.checkbox);
				progress = root.findViewById(R.id.progress);
			}

			void bind(GraceFont font, boolean selected) {
				title.setText(font.getTitle());
				Typeface typeface = font.getTypeface();
				title.setTypeface(typeface);
				boolean inProgress = font.downloadId > 0;
				if (inProgress) {
					checkBox.setVisibility(GONE);
					progress.setVisibility(VISIBLE);
					if (!progress.isSpinning()) {
						progress.spin();
					}
				} else {
					if (progress.isSpinning()) {
						progress.stopSpinning();
					}
					checkBox.setVisibility(font.available() ? VISIBLE : GONE);
					root.setChecked(selected);
					progress.setVisibility(GONE);
				}
			}
		}
	}

	/**
	 * Only a new tab selection rebuilds the list. As a field initializer this runs after super()
	 * and before the constructor's setUp call, so the listener exists when setUp registers it.
	 */
	TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
		@Override
		public void onTabReselected(TabLayout.Tab tab) {

		}

		@Override
		public void onTabUnselected(TabLayout.Tab tab) {

		}

		@Override
		public void onTabSelected(TabLayout.Tab tab) {
			selectTab(tab.getPosition());
		}
	};

	/**
	 * Gives the list the adapter and click handler for a tab whose position equals a fontType; any
	 * other position changes nothing but the progress indicator. Each branch redraws its rows and
	 * scrolls to the checked row if one exists.
	 */
	void selectTab(int position) {
		hideProgress();
		switch (position) {
			case 0: {
				final DefaultFontAdapter adapter = DefaultFontAdapter.get(selection);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						// The other three adapters are unchecked so only one tab shows a checked
						// font.
						adapter.setSelectedPosition(position);
						adapter.notifyDataSetChanged();

						GoogleFontAdapter.get(selection).setSelectedPosition(-1);
						GraceFontAdapter.get(selection).setSelectedPosition(-1);
						FileFontAdapter.get(selection).setSelectedPosition(-1);

						// Row 0 is the default entry, which clears the style's font.
						if (position > 0) {
							NamedFont font = adapter.getItem(position);
							selection.applyFont(font, true);
						} else {
							selection.setFont(null);
						}
						effectsListener.showItem(selection);
					}
				});
				// Redraws the rows with the checked row that DefaultFontAdapter.get has just set.
				adapter.notifyDataSetChanged();
				int selectedPosition = adapter.selectedPosition;
				if (selectedPosition >= 0) {
					listView.setSelection(selectedPosition);
				}
				break;
			}
			case 3: {
				FileFontAdapter filesAdapter = FileFontAdapter.get(selection);
				listView.setAdapter(filesAdapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Row 0 is the add row, so it asks for an import instead of applying a
						// font.
						if (position > 0) {
							filesAdapter.setSelectedPosition(position);
							filesAdapter.notifyDataSetChanged();

							DefaultFontAdapter.get(selection).setSelectedPosition(-1);
							GoogleFontAdapter.get(selection).setSelectedPosition(-1);
							GraceFontAdapter.get(selection).setSelectedPosition(-1);

							FileFont font = filesAdapter.getItem(position);
							selection.applyFont(font, true);
							effectsListener.showItem(selection);
						} else {
							fontsListener.requestFontImport();
						}
					}
				});
				filesAdapter.notifyDataSetChanged();
				int selectedPosition = filesAdapter.selectedPosition;
				if (selectedPosition >= 0) {
					listView.setSelection(selectedPosition);
				}
				break;
			}
			case 1: {
				final GoogleFontAdapter adapter = GoogleFontAdapter.get(selection);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						RemoteFont font = adapter.getItem(position);
						// A font not yet on disk is only queued for download and left unchecked;
						// it can be applied by clicking it again once the download finishes.
						if (font.available()) {
							adapter.setSelectedPosition(position);
							adapter.notifyDataSetChanged();

							DefaultFontAdapter.get(selection).setSelectedPosition(-1);
							GraceFontAdapter.get(selection).setSelectedPosition(-1);
							FileFontAdapter.get(selection).setSelectedPosition(-1);

							selection.applyFont(font, true);
							effectsListener.showItem(selection);
						} else {
							enqueueGoogleDownload(font);
						}
					}
				});
				adapter.notifyDataSetChanged();
				int selectedPosition = adapter.selectedPosition;
				if (selectedPosition >= 0) {
					listView.setSelection(selectedPosition);
				}
				// An empty remote list shows the spinner until setGoogleFonts fills the list and
				// hides it.
				if (adapter.getCount() > 0) {
					break;
				}
				showProgress();
				break;
			}
			case 2: {
				final GraceFontAdapter adapter = GraceFontAdapter.get(selection);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						GraceFont font = adapter.getItem(position);
						if (font.available()) {
							adapter.setSelectedPosition(position);
							adapter.notifyDataSetChanged();

							DefaultFontAdapter.get(selection).setSelectedPosition(-1);
							GoogleFontAdapter.get(selection).setSelectedPosition(-1);
							FileFontAdapter.get(selection).setSelectedPosition(-1);

							selection.applyFont(font, true);
							effectsListener.showItem(selection);
						} else {
							enqueueGraceDownload(font);
						}
					}
				});
				adapter.notifyDataSetChanged();
				int selectedPosition = adapter.selectedPosition;
				if (selectedPosition >= 0) {
					listView.setSelection(selectedPosition);
				}
				// An empty Grace list asks for sign-in, since onItemPicked loads Grace fonts only
				// for a signed-in user, then shows the spinner.
				if (adapter.getCount() > 0) {
					break;
				}
				fontsListener.requestSignIn();
				showProgress();
				break;
			}
		}
	}

	void enqueueGoogleDownload(RemoteFont font) {
		File file = font.getLocalFile();
		if (file.exists()) {
			return;
		}
		File idFile = new File(file.getAbsolutePath() + ".id");
		if (idFile.exists()) {
			// This font is already in the download queue.
			if (font.downloadId <= 0) {
				try {
					font.downloadId = FileUtils.readLongFromFile(idFile);
				} catch (Exception e) {
					timber.log.Timber.e(e);
				}
			}
			return;
		}

		final Uri url = font.getRegularUri();
		if (url == null) {
			return;
		}

		DownloadManager downloadManager = NetworkUtils.getDownloadManager();
		if (downloadManager == null) {
			return;
		}

		final DownloadManager.Request request = new DownloadManager.Request(url);
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI |
				DownloadManager.Request.NETWORK_MOBILE);
		request.setAllowedOverRoaming(false);
		request.setTitle(font.getTitle());
		String path = String.format("google/%s.tmp", font.getFileName());
		request.setDestinationInExternalFilesDir(App.getInstance(), "fonts", path);
		// enqueue returns the download id; a value above 0 is what makes bind show the spinner and
		// the polling task track the font.
		font.downloadId = downloadManager.enqueue(request);

		startDownloadPolling();
	}

	/**
	 * Requests a Grace font unless its file or its ".id" marker exists; a user who is not signed
	 * in is asked to sign in instead. The download URL is looked up in Firebase Storage under
	 * fonts/<path> asynchronously, and only on success is the file queued to
	 * fonts/grace/<path>.tmp, the font saved through FontDao and polling started.
	 */
	void enqueueGraceDownload(final GraceFont font) {
		final File file = font.getLocalFile();
		final File idFile = new File(file.getAbsolutePath() + ".id");
		if (file.exists() || idFile.exists()) {
			return;
		}

		if (!App.hasSelection()) {
			fontsListener.requestSignIn();
			return;
		}

		final String path = String.format(Locale.ENGLISH, "%s/%s", "fonts", font.path);
		com.google.firebase.storage.FirebaseStorage.getInstance().getReference().child(path).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
			@Override
			public void onSuccess(Uri url) {
				DownloadManager downloadManager = NetworkUtils.getDownloadManager();
				if (downloadManager == null) {
					return;
				}

				final DownloadManager.Request request = new DownloadManager.Request(url);
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI |
						DownloadManager.Request.NETWORK_MOBILE);
				request.setAllowedOverRoaming(false);
				request.setTitle(font.getTitle());
				String path = String.format("grace/%s.tmp", font.path);
				request.setDestinationInExternalFilesDir(App.getInstance(), "fonts", path);
				// Saving the font right after this stores its new downloadId, which
				// updateGraceDownloads later clears through clearDownloadById.
				font.downloadId = downloadManager.enqueue(request);

				App.getAnalytics().fontDao().updateFont(font);
				startDownloadPolling();
			}
		});
		// Runs at once, before the URL lookup completes, so downloadId is still 0 here; the
		// spinner appears on the polling task's first refresh, which always publishes.
		selectFont(font);
	}

	/**
	 * The spinner is shown only when a network is available, so offline the list is shown without
	 * it.
	 */
	public void showProgress() {
		if (NetworkUtils.isNetworkAvailable()) {
			progressView.setRefreshing(true);
		}
	}

	public void setEffectsListener(ItemDetailsView listener) {
		this.effectsListener = listener;
	}

	public void setFontsListener(LoadingView listener) {
		this.fontsListener = listener;
	}

	/**
	 * post runs the update on this view's UI thread, so this can be called from any thread; the
	 * checked row is worked out from selection at the time the Runnable runs.
	 */
	@Override
	public void setGoogleFonts(final List<RemoteFont> fonts) {
		post(new Runnable() {
			@Override
			public void run() {
				GoogleFontAdapter adapter = GoogleFontAdapter.get(selection);
				adapter.setFonts(fonts);
				adapter.notifyDataSetChanged();
				hideProgress();
			}
		});
	}

	/**
	 * Runs directly on the caller's thread; onItemPicked calls it on the UI thread.
	 */
	@Override
	public void setGraceFonts(List<GraceFont> fonts) {
		GraceFontAdapter adapter = GraceFontAdapter.get(null);
		adapter.setFonts(fonts);
		adapter.notifyDataSetChanged();
		hideProgress();
	}

	/**
	 * The list is redrawn only when the remote adapter is the one shown; selectTab redraws it when
	 * its tab is next opened.
	 */
	public void refreshGoogleFonts() {
		BaseAdapter adapter = GoogleFontAdapter.get(null);
		if (adapter.equals(listView.getAdapter())) {
			adapter.notifyDataSetChanged();
		}
	}

	public void refreshGraceFonts() {
		BaseAdapter adapter = GraceFontAdapter.get(null);
		if (adapter.equals(listView.getAdapter())) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Polls DownloadManager for every font in the remote and Grace adapters whose downloadId is
	 * above 0, stores each font's progress, finishes completed downloads and asks the layout to
	 * redraw the lists. A pass takes about one second (two 500 ms sleeps) and the loop ends once
	 * neither list has an active download or the task is cancelled. The layout and adapters are
	 * held weakly, so the task does not keep them alive.
	 */
	private static class DownloadProgressTask extends AsyncTask<Void, Integer, Void> {

		/**
		 * Written from both the UI thread (cancel paths) and the worker thread at the end of
		 * doInBackground, hence volatile; startDownloadPolling starts a new task only while this is false.
		 */
		volatile boolean running = true;
		/**
		 * Times of the last refresh for each list, used to limit refreshes.
		 */
		private long lastGoogleUpdate;
		private long lastGraceUpdate;
		private final WeakReference<FontsLayout> layoutRef;
		private final WeakReference<GoogleFontAdapter> googleAdapterRef;
		private final WeakReference<GraceFontAdapter> graceAdapterRef;
		private final DownloadManager downloadManager;

		DownloadProgressTask(FontsLayout layout, GoogleFontAdapter googleFontAdapter,
							 GraceFontAdapter graceFontAdapter) {
			layoutRef = new WeakReference<>(layout);
			googleAdapterRef = new WeakReference<>(googleFontAdapter);
			graceAdapterRef = new WeakReference<>(graceFontAdapter);
			// Fetched once; without a DownloadManager doInBackground returns at once.
			downloadManager = NetworkUtils.getDownloadManager();
		}

		static boolean isRunning(DownloadProgressTask task) {
			return task != null && task.running;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			if (downloadManager == null) {
				return null;
			}

			try {
				FontDao fontDao = App.getAnalytics().fontDao();
				DownloadManager.Query query = new DownloadManager.Query();
				// publishProgress takes varargs, so these one-element arrays are built once and
				// passed on every publish.
				Integer[] progress = new Integer[1];
				progress[0] = 1;

				Integer[] graceProgress = new Integer[1];
				graceProgress[0] = 2;
				while (!isCancelled()) {
					Pair<Boolean, Boolean> pair = updateGoogleDownloads(query);

					boolean anyFinished = pair.first;
					boolean anyActive = pair.second;

					long time = System.currentTimeMillis();
					// Refreshes are limited to about one per second unless a download finished
					// this pass. lastGoogleUpdate starts at 0, so the first pass always publishes.
					if (time - lastGoogleUpdate > 1000 || anyFinished) {
						lastGoogleUpdate = time;
						// The value 1 makes onProgressUpdate call refreshGoogleFonts, which
						// refreshes the Google list; 2 refreshes the Grace list.
						publishProgress(progress);
					}
					Thread.sleep(500);
					pair = updateGraceDownloads(query, fontDao);

					anyFinished = pair.first;
					// OR'd so the loop goes on while either list still has a download.
					anyActive |= pair.second;

					time = System.currentTimeMillis();
					if (time - lastGraceUpdate > 1000 || anyFinished) {
						lastGraceUpdate = time;
						publishProgress(graceProgress);
					}
					// A font whose download finished or was reset this pass still counted as
					// active, so the loop stops one pass later.
					if (!anyActive) {
						break;
					}
					Thread.sleep(500);
				}
			} catch (InterruptedException e) {
				timber.log.Timber.e(e);
			}
			running = false;
			return null;
		}

		/**
		 * Returns (anyFinished, anyActive) for the Grace list. Progress is a whole percent of
		 * bytes done: 30,000 of 120,000 bytes gives 25.0, stored as 25. Completion is checked only
		 * when that value changes; at 100 or more the temporary file is promoted, the stored id is
		 * cleared in FontDao, the DownloadManager entry is removed, downloadId goes back to 0 and
		 * tryLoad is set.
		 */
		private Pair<Boolean, Boolean> updateGraceDownloads(DownloadManager.Query query, FontDao fontDao) {
			boolean anyActive = false;
			boolean anyFinished = false;
			GraceFontAdapter adapter = graceAdapterRef.get();
			if (adapter == null) {
				return new Pair<>(false, false);
			}

			int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				GraceFont font = adapter.getItem(i);
				if (font == null) {
					continue;
				}
				if (font.downloadId > 0) {
					query.setFilterById(font.downloadId);
					Cursor cursor = downloadManager.query(query);
					// An empty cursor means DownloadManager no longer knows this id, and a failed
					// download never finishes. Resetting it to 0 stops the polling and puts the
					// checkbox back in place of the spinner.
					if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(
							DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_FAILED) {
						int total = cursor.getColumnIndex(
								DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
						int done = cursor.getColumnIndex(
								DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
						long totalSize = cursor.getLong(total);
						long doneSize = cursor.getLong(done);
						double prog = (double) doneSize * 100.0 / (double) totalSize;

						int progress = (int) prog;
						if (font.downloadProgress != progress) {
							font.downloadProgress = progress;
							boolean finished = font.downloadProgress >= 100;
							if (finished) {
								File tempFile = font.getLocalFile();
								FileUtils.promoteTmpFile(tempFile);
								fontDao.clearDownloadById(font.downloadId);
								downloadManager.remove(font.downloadId);

								font.downloadId = 0;
								font.tryLoad = true;
							}
							anyFinished |= finished;
						}
					} else {
						font.downloadId = 0;
					}
					cursor.close();
					anyActive = true;
				}
			}
			return new Pair<>(anyFinished, anyActive);
		}

		/**
		 * Same steps as updateGraceDownloads for the remote list, except that no id is stored in
		 * FontDao, so none is cleared.
		 */
		private Pair<Boolean, Boolean> updateGoogleDownloads(DownloadManager.Query query) {
			boolean anyActive = false;
			boolean anyFinished = false;
			GoogleFontAdapter adapter = googleAdapterRef.get();
			if (adapter == null) {
				return new Pair<>(false, false);
			}

			int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				RemoteFont font = adapter.getItem(i);
				if (font == null) {
					continue;
				}
				if (font.downloadId > 0) {
					query.setFilterById(font.downloadId);
					Cursor cursor = downloadManager.query(query);
					if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(
							DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_FAILED) {
						int total = cursor.getColumnIndex(
								DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
						int done = cursor.getColumnIndex(
								DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
						long totalSize = cursor.getLong(total);
						long doneSize = cursor.getLong(done);
						double prog = (double) doneSize * 100.0 / (double) totalSize;

						int progress = (int) prog;
						if (font.downloadProgress != progress) {
							font.downloadProgress = progress;
							boolean finished = font.downloadProgress >= 100;
							if (finished) {
								File tempFile = font.getLocalFile();
								FileUtils.promoteTmpFile(tempFile);
								downloadManager.remove(font.downloadId);

								font.downloadId = 0;
								font.tryLoad = true;
							}
							anyFinished |= finished;
						}
					} else {
						font.downloadId = 0;
					}
					cursor.close();
					anyActive = true;
				}
			}
			return new Pair<>(anyFinished, anyActive);
		}

		/**
		 * Runs on the UI thread; the published value 1 or 2 picks the list to redraw.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			FontsLayout layout = layoutRef.get();
			if (layout == null) {
				return;
			}

			if (values[0] == 1) {
				layout.refreshGoogleFonts();
			} else if (values[0] == 2) {
				layout.refreshGraceFonts();
			}
		}

		/**
		 * Redraws both lists once polling ends, so rows whose downloads finished or failed lose
		 * their spinners. AsyncTask skips this when the task was cancelled.
		 */
		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			FontsLayout layout = layoutRef.get();
			if (layout == null) {
				return;
			}
			layout.refreshGoogleFonts();
			layout.refreshGraceFonts();
		}

		/**
		 * Does for any task what stopDownloadPolling does for the current one: cancel it and clear
		 * running at once.
		 */
		static void cancelTask(DownloadProgressTask task) {
			if (task != null) {
				task.cancel(true);
				task.running = false;
			}
		}
	}
}
