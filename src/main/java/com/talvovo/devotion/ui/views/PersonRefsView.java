/*
 * Inflates person_refs_view and wires two lists. Picks in the horizontal versions list arrive at
 * onBookSelected, which sets every reference row to that version. Row choices in the references
 * list arrive at onSelectionChanged, which resolves the verses and passes them with the chosen
 * version to the Callback. setBooks fills both lists, and the Callback is optional and checked for
 * null before each use.
 */
package com.talvovo.devotion.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvovo.devotion.R;
import com.talvovo.devotion.adapters.BookVersionAdapter;
import com.talvovo.devotion.adapters.CrossRefAdapter;
import com.talvovo.devotion.adapters.CrossRefHeaderAdapter;
import com.talvovo.devotion.data.genealogy.PassageSegment;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.data.reader.CrossRefVerseRange;

import java.util.ArrayList;

/**
 * A person's verse references, one section per alias (CrossRefHeaderAdapter), under a bar with an
 * up button and the versions; a version pick applies to every reference.
 */
public class PersonRefsView
	extends LinearLayout
	implements BookVersionAdapter.OnBookSelectedListener, CrossRefAdapter.OnPositionChangeListener
{
	/**
	 * Stays null until setCallback runs; up clicks and opened references are dropped while it is
	 * null.
	 */
	private Callback callback;
	private View toolBar;
	private View upButton;
	private RecyclerView versionsView;
	private RecyclerView refsList;
	private BookVersionAdapter versionsAdapter;
	private CrossRefHeaderAdapter refsAdapter;

	public PersonRefsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		inflate(context, R.layout.person_refs_view, this);

		toolBar = findViewById(R.id.person_refs_bar);
		upButton = findViewById(R.id.up);
		upButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null)
					callback.onUpClicked();
			}
		});
		versionsView = findViewById(R.id.versions);
		versionsView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
		versionsAdapter = new BookVersionAdapter(this);
		versionsView.setAdapter(versionsAdapter);

		refsList = findViewById(R.id.person_refs);
		// Passing this view lets selection changes in reference rows come back through
		// onSelectionChanged.
		refsAdapter = new CrossRefHeaderAdapter(this, null);
		refsList.setAdapter(refsAdapter);
	}

	@Override
	public void onBookSelected(int versionIndex, BookMeta version) {
		// The same version index is applied to every reference row at once.
		refsAdapter.selectAll(versionIndex);
	}

	@Override
	public void onSelectionChanged(CrossRefAdapter adapter, int position, int versionIndex) {
		// A ref's verses are keyed by its index within its section.
		Pair<Integer, Integer> segment = refsAdapter.locatePosition(position);
		// A position that locatePosition cannot place in a section (null) opens nothing.
		if (callback != null && segment != null)
			callback.onCrossRefOpened(versionsAdapter.getBook(versionIndex),
					adapter.getCrossRef(position).getVerseRefs(segment.second, versionIndex));
	}

	/**
	 * Shows the sections with their verses in books (the versions they were loaded with); earlier
	 * row selections are dropped.
	 */
	public void setBooks(ArrayList<BookMeta> books, ArrayList<PassageSegment> segments) {
		versionsAdapter.setBooks(books);
		// Each new set of books starts on the first version.
		versionsAdapter.setSelectedIndex(0);
		versionsAdapter.notifyDataSetChanged();
		// With a single version there is nothing to choose, so the versions bar is hidden; with
		// two or more it shows.
		versionsView.setVisibility(books.size() > 1 ? VISIBLE : GONE);
		refsAdapter.setData(segments, null);
	}

	public RecyclerView getNestedScrollingView() {
		// The references list, not this layout, is the view that scrolls.
		return refsList;
	}

	public void setToolBarIcons(int visibility) {
		upButton.setVisibility(visibility);
	}

	public void setToolBars(int visibility) {
		toolBar.setVisibility(visibility);
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public interface Callback {
		void onUpClicked();
		void onCrossRefOpened(BookMeta meta, CrossRefVerseRange refs);
	}
}
