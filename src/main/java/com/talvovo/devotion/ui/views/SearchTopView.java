/*
 * Search bar card that holds a SearchView, a back button and three spinners for search options,
 * version and book range. Picking a version or range saves it in AppPrefs.SearchPrefs. Every
 * spinner change then clicks the search button, which submits the current text through submitQuery
 * when the query mode accepts it. A submit calls the callback's onBack before SearchView runs its
 * default submit, and a suggestion click rewrites only the last word of the query. A version
 * change rebuilds the range list, so the books offered match the chosen version.
 */
package com.talvovo.devotion.ui.views;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.cursoradapter.widget.CursorAdapter;

import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.adapters.BookTitleAdapter;
import com.talvovo.devotion.adapters.IconSpinnerAdapter;
import com.talvovo.devotion.adapters.SearchOptionsAdapter;
import com.talvovo.devotion.data.settings.AppPrefs;
import com.talvovo.devotion.data.reader.Book;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.storage.providers.VersesProvider;
import com.talvovo.devotion.ui.activities.SearchActivity;
import com.talvovo.devotion.util.ScreenUtils;
import com.talvovo.devotion.util.ThemeUtils;
import com.talvovo.devotion.util.ViewUtils;
import com.techisfun.topsheet.TopSheetBehavior;

import h.c.b.FieldReader;

import java.util.List;

public class SearchTopView extends CardView implements View.OnClickListener {
	/**
	 * Looked up through TopSheetBehavior.from on first use in getBehavior and cached for later
	 * calls.
	 */
	private TopSheetBehavior<FrameLayout> behavior;
	private SearchCallback callback;
	private Spinner bookSpinner;
	private IconSpinnerAdapter booksAdapter;
	private View searchButton;
	/**
	 * Both are set only when a SearchManager is available in init; submitQuery and
	 * setOnQueryTextListener do nothing while searchView is null.
	 */
	private SearchView.SearchAutoComplete searchText;
	private SearchView searchView;

	SearchView.OnSuggestionListener suggestionListener = new SearchView.OnSuggestionListener() {
		@Override
		public boolean onSuggestionSelect(int position) {
			// Returning false leaves highlight handling to SearchView.
			return false;
		}

		@Override
		public boolean onSuggestionClick(int position) {
			// Keeps the text typed so far; if the cursor row or the suggestion string can't be
			// read, this text is written back unchanged and the click still counts as handled.
			String query = searchText.getText().toString();
			CursorAdapter adapter = searchView.getSuggestionsAdapter();
			Cursor cursor = adapter.getCursor();
			if (cursor == null || !cursor.moveToPosition(position)) {
				setQueryText(query);
				return true;
			}
			CharSequence suggestion = adapter.convertToString(cursor);
			if (suggestion == null) {
				// use query text
				setQueryText(query);
				return true;
			}
			// Only the last word is replaced: for the query "love one" and the suggestion
			// "another", the last space is at 4, giving "love another". With no space, or a space
			// only at index 0, the suggestion replaces the whole text.
			int lastSpace = query.lastIndexOf(" ");
			if (lastSpace > 0) {
				StringBuilder sb = new StringBuilder();
				sb.append(query.substring(0, lastSpace + 1));
				sb.append(suggestion);
				suggestion = sb;
			}
			setQueryText(suggestion);
			// Returning true stops SearchView from applying the suggestion its own way, so the
			// text set here stays.
			return true;
		}

		private void setQueryText(CharSequence text) {
			searchText.setText(text);
			// Puts the caret after the new text so typing continues at the end.
			searchText.setSelection(TextUtils.isEmpty(text) ? 0 : text.length());
		}
	};

	SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(String query) {
			// Returns false so SearchView still carries out its default submit after the callback
			// has run.
			if (callback != null)
				callback.onBack();
			return false;
		}
		@Override
		public boolean onQueryTextChange(String newText) {
			return false;
		}
	};

	AdapterView.OnItemSelectedListener bookSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			IconSpinnerAdapter.IconItem item = (IconSpinnerAdapter.IconItem)parent.getAdapter().getItem(position);
			// Saves the item's key as the search range, then reruns the current query through the
			// search button.
			AppPrefs.SearchPrefs.setRange(item.key);
			searchButton.performClick();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) { }
	};

	AdapterView.OnItemSelectedListener versionSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			BookMeta item = (BookMeta) parent.getAdapter().getItem(position);
			// The book list is rebuilt for the new version before searching, because each version
			// may hold a different set of books.
			AppPrefs.SearchPrefs.setVersion(item.code);
			updateBooks(item);
			searchButton.performClick();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) { }
	};

	SearchOptionsAdapter.OnOptionsChangedListener optionsListener = new SearchOptionsAdapter.OnOptionsChangedListener() {
		@Override
		public void onOptionsChanged(SearchOptionsAdapter adapter) {
			// Refreshes the spinner's display of the changed options before rerunning the search.
			adapter.notifyDataSetChanged();
			searchButton.performClick();
		}
	};




	public SearchTopView(Context context) {
		super(context);
		init(context);
	}

	public SearchTopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private TopSheetBehavior<FrameLayout> getBehavior() {
		if (behavior == null) {
			behavior = TopSheetBehavior.from(this);
		}
		return behavior;
	}

	private BookTitleAdapter getSearchVersionsAdapter() {
		BookTitleAdapter adapter = new BookTitleAdapter(getContext());
		// Only versions reporting available are offered, in the order getBibles returns them.
		List<BookMeta> versions = BookMeta.getBibles(true);
		for (int i = 0; i < versions.size(); i++) {
			BookMeta version = versions.get(i);
			if (version.available()) {
				adapter.add(version);
			}
		}
		return adapter;
	}

	/**
	 * Caps the dropdown at 200dp only when the list has more than 5 entries. It reaches the
	 * private popup field through FieldReader. Any failure is logged and the default height stays.
	 */
	private void limitDropdownHeight(Spinner spinner) {
		if (spinner.getAdapter().getCount() <= 5) {
			return;// no need to adjust
		}
		try {
			FieldReader fieldReader = new FieldReader(spinner, Spinner.class);
			ListPopupWindow popup = (ListPopupWindow) fieldReader.read("mPopup");
			popup.setHeight(ScreenUtils.dpToPx(200.0F));
		} catch (Exception ex) {
			timber.log.Timber.e(ex);
		}
	}

	private void init(Context context) {
		// Inflates the layout into this card; every findViewById below depends on it.
		LayoutInflater.from(context).inflate(R.layout.search_top_view, this, true);
		setCardElevation(ScreenUtils.dpToPx(4.0F));
		searchButton = findViewById(R.id.action_search);
		searchButton.setOnClickListener(v -> {
            Editable query = searchText.getText();
            // The current text is submitted only when VersesProvider.CaseMode accepts it;
            // otherwise the click does nothing.
            if (VersesProvider.CaseMode.isQueryValid(query)) {
                submitQuery(query);
            }
        });

		int tintColor = ThemeUtils.getThemeColor(getContext(), R.attr.colorIcon);
		ImageButton backButton = findViewById(R.id.action_back);
		ViewUtils.tintImage(backButton, tintColor, Color.GRAY);
		backButton.setOnClickListener(this);

		Spinner optionsSpinner = findViewById(R.id.search_options);
		SearchOptionsAdapter optionsAdapter = new SearchOptionsAdapter(getContext());
		optionsAdapter.setOptionsListener(optionsListener);
		optionsSpinner.setAdapter(optionsAdapter);

		// search versions
		Spinner searchVersionsSpinner = findViewById(R.id.search_option_versions);
		BookMeta searchVersion = BookMeta.getBible(AppPrefs.SearchPrefs.getVersion());
		BookTitleAdapter versionsAdapter = getSearchVersionsAdapter();
		// getPosition gives -1 when the saved version is not in the list, and Math.max then falls
		// back to the first entry.
		int verSearchPos = versionsAdapter.getPosition(searchVersion);
		searchVersionsSpinner.setAdapter(versionsAdapter);
		searchVersionsSpinner.setSelection(Math.max(verSearchPos, 0));
		searchVersionsSpinner.setOnItemSelectedListener(versionSelectedListener);

		// search range/bookSpinner
		bookSpinner = findViewById(R.id.search_option_books);
		// The adapter must be attached before updateBooks, which fills it and sets the spinner
		// selection.
		booksAdapter = new IconSpinnerAdapter(getContext());
		bookSpinner.setAdapter(booksAdapter);
		bookSpinner.setOnItemSelectedListener(bookSelectedListener);

		updateBooks(searchVersion);
		// Called after updateBooks, so the count checked includes the three fixed range entries
		// and every book of the version.
		limitDropdownHeight(bookSpinner);

		SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
		if (searchManager != null) {
			searchView = findViewById(R.id.search_view);
			searchView.findViewById(R.id.search_plate).setBackgroundColor(Color.TRANSPARENT);
			searchView.setQueryHint(context.getString(R.string.hint_search));
			// Keeps the field expanded; the magnifier icon is cleared below so that no icon shows
			// beside the text.
			searchView.setIconified(false);
			ImageView searchIcon = searchView.findViewById(R.id.search_mag_icon);
			// remove search icon when expanded
			searchIcon.setImageDrawable(null);

			searchText = searchView.findViewById(R.id.search_src_text);
			searchView.setSubmitButtonEnabled(false);
			// Returning true handles the close request, so SearchView doesn't collapse or clear
			// itself.
			searchView.setOnCloseListener(() -> true);
			searchView.setOnQueryTextListener(queryListener);

			searchView.setOnSuggestionListener(suggestionListener);
			// Links the view to SearchActivity's searchable configuration, which supplies the
			// suggestions and receives a default submit.
			searchView.setSearchableInfo(searchManager.getSearchableInfo(
					new ComponentName(context.getPackageName(), SearchActivity.class.getName())));
		}
	}

	private void updateBooks(BookMeta item) {
		Resources resources = getContext().getResources();
		// The fixed entries ALL, OLD and NEW are added first, so position 0 is ALL.
		booksAdapter.clear();
		booksAdapter.add(IconSpinnerAdapter.create(resources.getString(R.string.bible_books_all), "ALL"));
		booksAdapter.add(IconSpinnerAdapter.create(resources.getString(R.string.bible_books_old), "OLD"));
		booksAdapter.add(IconSpinnerAdapter.create(resources.getString(R.string.bible_books_new), "NEW"));
		// add every known book code that exists in this version
		SparseArray<String> bookCodes = App.getBookCodes().getAllCodes();
		List<Book> books = BookMeta.getBooks(item);
		// Codes are visited in the SparseArray's ascending key order. A code is listed, under that
		// book's title, only if this version has a book for it.
		for (int i = 0; i < bookCodes.size(); i++) {
			String code = bookCodes.valueAt(i);
			Book book = BookMeta.getBookByCode(books, code);
			if (book != null) {
				booksAdapter.add(IconSpinnerAdapter.create(book.title, code));
			}
		}
		// A probe item with the saved range key is looked up; an unknown range gives -1, which
		// selects ALL at position 0.
		IconSpinnerAdapter.IconItem rangeSearchItem = IconSpinnerAdapter.create("", AppPrefs.SearchPrefs.getRange());
		int rangeSearchPos = booksAdapter.getPosition(rangeSearchItem);
		bookSpinner.setSelection(Math.max(rangeSearchPos, 0));
		booksAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// Without a callback, clicks are ignored; only the back button is handled.
		if (callback == null)
			return;
		if (v.getId() == R.id.action_back) {
			callback.onBack();
		}
	}

	public void submitQuery(CharSequence query) {
		if (searchView != null) {
			// Passing true submits the query, which reaches queryListener's onQueryTextSubmit
			// unless another listener has replaced it.
			searchView.setQuery(query, true);
		}
	}

	public void setCallback(SearchCallback callback) {
		this.callback = callback;
	}

	/**
	 * Replaces queryListener, so after this call a submit no longer calls the callback's onBack.
	 */
	public void setOnQueryTextListener(SearchView.OnQueryTextListener listener) {
		if (searchView != null) {
			searchView.setOnQueryTextListener(listener);
		}
	}

	public interface SearchCallback {
		void onBack();
	}
}
