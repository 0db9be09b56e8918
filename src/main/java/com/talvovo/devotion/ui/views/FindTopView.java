/*
 * Shows a raised card with a back button and an always-expanded SearchView, and turns input into
 * FindTopListener callbacks. A query reaches search either by submitting from the keyboard or by
 * tapping the search button, which reads the field's current text. The back button calls onBack.
 * Every callback is dropped while no listener is set. getBehavior finds the TopSheetBehavior the
 * first time it is called and caches it.
 */
package com.talvovo.devotion.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;

import com.talvovo.devotion.R;
import com.talvovo.devotion.util.ScreenUtils;
import com.talvovo.devotion.util.ThemeUtils;
import com.talvovo.devotion.util.ViewUtils;
import com.techisfun.topsheet.TopSheetBehavior;

public class FindTopView
	extends CardView
	implements View.OnClickListener
{
	private FindTopListener listener;
	private TopSheetBehavior<FindTopView> sheetBehavior;

	public FindTopView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		inflate(context, R.layout.find_top_view, this);
		// The 4dp elevation is converted to pixels for the current screen density.
		setCardElevation(ScreenUtils.dpToPx(4f));

		int iconColor = ThemeUtils.getThemeColor(getContext(), R.attr.colorIcon);
		AppCompatImageButton backAction = findViewById(R.id.action_back);
		ViewUtils.tintImage(backAction, iconColor, Color.GRAY);
		backAction.setOnClickListener(this);

		SearchView searchField = findViewById(R.id.search_view);
		// The SearchView's inner text field, kept so the search button can read the typed text.
		SearchView.SearchAutoComplete editText = searchField.findViewById(R.id.search_src_text);

		searchField.setSubmitButtonEnabled(false);
		// Returning true consumes the close event, so the close button does not collapse the
		// SearchView back to its icon.
		searchField.setOnCloseListener(() -> true);
		searchField.setOnQueryTextListener(queryListener);
		// A transparent plate lets the card's background show behind the query field.
		searchField.findViewById(R.id.search_plate)
			.setBackgroundColor(Color.TRANSPARENT);
		searchField.setQueryHint(context.getString(R.string.action_find));
		searchField.setIconified(false);
		ImageView searchIcon = searchField.findViewById(R.id.search_mag_icon);
		// Removes the magnifier icon inside the expanded field.
		searchIcon.setImageDrawable(null);

		View searchAction = findViewById(R.id.action_search);
		searchAction.setOnClickListener(v -> search(editText.getText().toString()));
	}

	private TopSheetBehavior<FindTopView> getBehavior() {
		if (sheetBehavior == null) {
			sheetBehavior = TopSheetBehavior.from(this);
		}
		return sheetBehavior;
	}

	SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextChange(String query) {
			// Returning false leaves text changes to the SearchView's default handling; nothing is
			// searched while typing.
			return false;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			search(query);
			// Returning true marks the submit as handled by this view.
			return true;
		}
	};

	public void search(String query) {
		if (listener != null) {
			listener.onQuery(query);
		}
	}

	@Override
	public void onClick(View v) {
		if (listener == null) return;

		if (v.getId() == R.id.action_back) {
			listener.onBack();
		}
	}

	public interface FindTopListener {
		void onQuery(String query);
		void onBack();
	}

	public void setCallback(FindTopListener listener) {
		this.listener = listener;
	}
}
