/*
 * Shows cross references as a horizontal strip of book versions above a list of reference rows,
 * and passes picks and touches on to a CrossRefListener set with setCallback. showRefs loads the
 * versions into versionsAdapter and the references into refsAdapter. Picking a version in the
 * strip sends its index to refsAdapter.selectAll, and a row's selection change is turned into a
 * BookMeta plus a verse range for the listener. Both lists share one touch listener that reports
 * touches. The chosen version index, the CrossRefs and the per-row selections are saved into and
 * restored from CrossRefsSavedState.
 */
package com.talvovo.devotion.ui.views;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.talvovo.devotion.R;
import com.talvovo.devotion.adapters.BookVersionAdapter;
import com.talvovo.devotion.adapters.CrossRefAdapter;
import com.talvovo.devotion.adapters.CrossRefsAdapter;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.data.reader.CrossRefVerseRange;
import com.talvovo.devotion.data.reader.CrossRefs;

import java.util.List;

public class CrossRefsView
	extends LinearLayout
	implements BookVersionAdapter.OnBookSelectedListener, CrossRefAdapter.OnPositionChangeListener
{
	/**
	 * Read without a null check by touchListener and onSelectionChanged, so setCallback has to run
	 * before either list is touched or a row selection changes.
	 */
	private CrossRefListener listener;
	private RecyclerView versionsView;
	private CrossRefsAdapter refsAdapter;
	private BookVersionAdapter versionsAdapter;

	public CrossRefsView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// Inflates with this view as the parent, so the versions and cross_refs lists looked up
		// below are its children.
		inflate(getContext(), R.layout.cross_refs_view, this);

		versionsView = findViewById(R.id.versions);
		versionsView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
		versionsView.addOnItemTouchListener(touchListener);
		// The adapter gets this view as its OnBookSelectedListener, so a version pick comes back
		// through onBookSelected.
		versionsAdapter = new BookVersionAdapter(this);
		versionsView.setAdapter(versionsAdapter);

		RecyclerView refsList = findViewById(R.id.cross_refs);
		RecyclerView.ItemAnimator itemAnimator = refsList.getItemAnimator();
		// Change animations are turned off so a row rebound after a selection change updates in
		// place. Any other animator gets a zero change duration for the same effect.
		if (itemAnimator instanceof SimpleItemAnimator) {
			((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
		} else {
			itemAnimator.setChangeDuration(0);
		}
		refsList.addOnItemTouchListener(touchListener);
		// The reference adapter gets this view as its OnPositionChangeListener and the same touch
		// listener the two lists use.
		refsAdapter = new CrossRefsAdapter(this, touchListener);
		refsList.setAdapter(refsAdapter);
	}

	@Override
	public void onBookSelected(int versionIndex, BookMeta version) {
		// Only the index is used; the chosen BookMeta is looked up again by index when a row
		// reports a change.
		refsAdapter.selectAll(versionIndex);
	}

	@Override
	public void onSelectionChanged(CrossRefAdapter adapter, int position, int versionIndex) {
		// Resolves the version's BookMeta from the strip, then asks the row's cross reference for
		// the verse range at that position and version, and hands both to the listener.
		BookMeta meta = versionsAdapter.getBook(versionIndex);
		CrossRefVerseRange verseRefs = adapter.getCrossRef(position).getVerseRefs(position, versionIndex);
		listener.onCrossRefSelected(meta, verseRefs);
	}

	public void showRefs(List<BookMeta> refBooks, CrossRefs refs) {
		// Set data
		versionsAdapter.setBooks(refBooks);
		// The whole strip is rebound because setBooks may replace every entry.
		versionsAdapter.notifyDataSetChanged();
		// Set Cross refs
		refsAdapter.setCrossRefs(refs, null);
		// Show versions only with > 1 versions
		versionsView.setVisibility(refBooks.size() > 1 ? VISIBLE : GONE);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// State this view did not write is handed to the superclass unchanged.
		if (!(state instanceof CrossRefsSavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		CrossRefsSavedState newState = (CrossRefsSavedState) state;
		// The superclass gets the wrapped superState, not the wrapper, so View restores its own
		// fields.
		super.onRestoreInstanceState(newState.getSuperState());
		// Restore state
		versionsAdapter.setSelectedIndex(newState.versionIndex);
		// Unlike showRefs, which passes null selections, this brings back each row's saved
		// selection together with the references.
		refsAdapter.setCrossRefs(newState.crossRefs, newState.selections);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		CrossRefsSavedState newState = new CrossRefsSavedState(superState);
		// Save state
		newState.versionIndex = versionsAdapter.getSelectedIndex();
		// The references are saved with the selections so a restore can rebuild the rows without
		// another showRefs call.
		newState.crossRefs = refsAdapter.getCrossRefs();
		newState.selections = refsAdapter.getSelections();
		return newState;
	}

	/**
	 * The parcel holds the superclass fields, then versionIndex, then crossRefs, then the
	 * selections. The Parcel constructor reads them back in that same order, so both sides must
	 * change together.
	 */
	static class CrossRefsSavedState extends BaseSavedState {
		int versionIndex;
		SparseIntArray selections;
		CrossRefs crossRefs;

		CrossRefsSavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(versionIndex);
			out.writeParcelable(crossRefs, flags);

			// Each key/value pair is copied into a boxed SparseArray, the form writeSparseArray
			// takes. For example selections {0→1, 3→0} are written as the same two pairs.
			SparseArray<Integer> selectionsArr = new SparseArray<>(selections.size());
			for ( int i = 0; i < selections.size(); i++ )
				selectionsArr.put(selections.keyAt(i), selections.valueAt(i));

			out.writeSparseArray(selectionsArr);
		}

		private CrossRefsSavedState(Parcel source) {
			super(source);
			this.versionIndex = source.readInt();
			// The CrossRefs class loader is needed so the Parcelable can be rebuilt.
			crossRefs = source.readParcelable(CrossRefs.class.getClassLoader());

			SparseArray<Integer> selectionsArr = source.readSparseArray(Integer.class.getClassLoader());

			// Rebuilds the SparseIntArray one pair at a time, unboxing each Integer read back
			// above.
			selections = new SparseIntArray(selectionsArr.size());
			for ( int i = 0; i < selectionsArr.size(); i++ )
				selections.put(selectionsArr.keyAt(i), selectionsArr.valueAt(i));
		}

		/**
		 * Parcelable needs this static CREATOR to rebuild the saved state from a Parcel.
		 */
		public static final Creator<CrossRefsSavedState> CREATOR = new Creator<CrossRefsSavedState>() {
			@Override
			public CrossRefsSavedState createFromParcel(Parcel source) {
				return new CrossRefsSavedState(source);
			}

			@Override
			public CrossRefsSavedState[] newArray(int size) {
				return new CrossRefsSavedState[size];
			}
		};
	}

	/**
	 * Shared by both lists. onInterceptTouchEvent reports the list to the listener and returns
	 * false, so the lists still scroll and take clicks. That also means onTouchEvent is never sent
	 * events, which is why it is empty.
	 */
	RecyclerView.OnItemTouchListener touchListener = new RecyclerView.OnItemTouchListener() {
		@Override
		public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
			listener.onListTouched(rv);
			return false;
		}

		@Override
		public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
	};

	public void setCallback(CrossRefListener listener) {
		this.listener = listener;
	}

	/**
	 * The boolean returned by onListTouched is not read by this view.
	 */
	public interface CrossRefListener {
		boolean onListTouched(View touchTarget);
		void onCrossRefSelected(BookMeta meta, CrossRefVerseRange refs);
	}
}
