/*
 * Shows map references as a horizontal strip of book versions above a list of reference rows, and
 * reports picks and touches to a MapRefListener set with setCallback. showRefs fills
 * versionsAdapter with the books and refsAdapter with the references. A version pick is sent to
 * refsAdapter.selectAll as an index, and a row's selection change becomes a BookMeta and a verse
 * range for onRefSelected. The chosen version, the references and each row's selection are saved
 * into and restored from MapRefsSavedState.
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

public class MapRefsView
	extends LinearLayout
	implements BookVersionAdapter.OnBookSelectedListener, CrossRefAdapter.OnPositionChangeListener
{
	/**
	 * Read without a null check when a list is touched or a row selection changes, so setCallback
	 * must run first.
	 */
	private MapRefListener listener;
	private RecyclerView versionsView;
	private CrossRefsAdapter refsAdapter;
	private BookVersionAdapter versionsAdapter;

	public MapRefsView(Context context) {
		super(context);

		// Inflates with this view as the parent, so the versions and map_refs lists found below
		// are its children.
		inflate(getContext(), R.layout.map_refs_view, this);

		versionsView = findViewById(R.id.versions);
		versionsView.setLayoutManager(
			new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
		versionsView.addOnItemTouchListener(touchListener);
		// The strip reports version picks back to onBookSelected on this view.
		versionsAdapter = new BookVersionAdapter(this);
		versionsView.setAdapter(versionsAdapter);

		RecyclerView refsList = findViewById(R.id.map_refs);
		RecyclerView.ItemAnimator itemAnimator = refsList.getItemAnimator();
		// Change animations are turned off so a row rebound after a selection change updates in
		// place. Any other animator gets a zero change duration instead.
		if (itemAnimator instanceof SimpleItemAnimator) {
			((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
		} else {
			itemAnimator.setChangeDuration(0);
		}
		refsList.addOnItemTouchListener(touchListener);
		// The row adapter reports selection changes to this view and shares the touch listener the
		// strip uses.
		refsAdapter = new CrossRefsAdapter(this, touchListener);
		refsList.setAdapter(refsAdapter);
	}

	@Override
	public void onBookSelected(int versionIndex, BookMeta version) {
		// Passes only the index; the BookMeta is looked up by index again in onSelectionChanged.
		refsAdapter.selectAll(versionIndex);
	}

	@Override
	public void onSelectionChanged(CrossRefAdapter adapter, int position, int versionIndex) {
		// The version's BookMeta comes from the strip, and the verse range from the row's cross
		// reference at that position and version.
		BookMeta meta = versionsAdapter.getBook(versionIndex);
		CrossRefVerseRange verseRefs = adapter.getCrossRef(position).getVerseRefs(position, versionIndex);
		listener.onRefSelected(meta, verseRefs);
	}

	public void showRefs(List<BookMeta> refBooks, CrossRefs refs) {
		// Set data
		versionsAdapter.setBooks(refBooks);
		// The whole strip is rebound after the books are replaced.
		versionsAdapter.notifyDataSetChanged();
		// Set map refs
		refsAdapter.setCrossRefs(refs, null);
		// Show versions only with > 1 versions
		versionsView.setVisibility(refBooks.size() > 1 ? VISIBLE : GONE);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// State that is not a MapRefsSavedState goes to the superclass as it is.
		if (!(state instanceof MapRefsSavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		MapRefsSavedState newState = (MapRefsSavedState) state;
		// The superclass gets the wrapped superState so View restores its own fields.
		super.onRestoreInstanceState(newState.getSuperState());
		// Restore state
		versionsAdapter.setSelectedIndex(newState.versionIndex);
		// Restores the references with the saved selections, where showRefs passes null.
		refsAdapter.setCrossRefs(newState.refs, newState.selections);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		MapRefsSavedState newState = new MapRefsSavedState(superState);
		// Save state
		newState.versionIndex = versionsAdapter.getSelectedIndex();
		// References are saved along with the selections so a restore can rebuild the rows on its
		// own.
		newState.refs = refsAdapter.getCrossRefs();
		newState.selections = refsAdapter.getSelections();
		return newState;
	}

	/**
	 * Written as the superclass fields, then versionIndex, then refs, then the selections. The
	 * Parcel constructor reads them in that order, so both must change together.
	 */
	static class MapRefsSavedState extends BaseSavedState {
		int versionIndex;
		SparseIntArray selections;
		CrossRefs refs;

		MapRefsSavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(versionIndex);
			out.writeParcelable(refs, flags);

			// Each pair is boxed into a SparseArray for writeSparseArray; for example {2→1} is
			// written as key 2 with value 1.
			SparseArray<Integer> selectionsArr = new SparseArray<>(selections.size());
			for ( int i = 0; i < selections.size(); i++ )
				selectionsArr.put(selections.keyAt(i), selections.valueAt(i));

			out.writeSparseArray(selectionsArr);
		}

		private MapRefsSavedState(Parcel source) {
			super(source);
			this.versionIndex = source.readInt();
			// The CrossRefs class loader is needed to rebuild the Parcelable.
			refs = source.readParcelable(CrossRefs.class.getClassLoader());

			SparseArray<Integer> selectionsArr = source.readSparseArray(Integer.class.getClassLoader());

			// Rebuilds the SparseIntArray pair by pair, unboxing the Integer values read above.
			selections = new SparseIntArray(selectionsArr.size());
			for ( int i = 0; i < selectionsArr.size(); i++ )
				selections.put(selectionsArr.keyAt(i), selectionsArr.valueAt(i));
		}

		/**
		 * Parcelable needs this static CREATOR to rebuild the saved state.
		 */
		public static final Creator<MapRefsSavedState> CREATOR = new Creator<MapRefsSavedState>() {
			@Override
			public MapRefsSavedState createFromParcel(Parcel source) {
				return new MapRefsSavedState(source);
			}

			@Override
			public MapRefsSavedState[] newArray(int size) {
				return new MapRefsSavedState[size];
			}
		};
	}

	/**
	 * onInterceptTouchEvent never claims a gesture, so onTouchEvent is never sent events and both
	 * remaining methods are left empty.
	 */
	RecyclerView.OnItemTouchListener touchListener = new RecyclerView.OnItemTouchListener() {
		@Override
		public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
			// Each event passed here is reported to the callback. The boolean from onListTouched
			// is ignored and false is always returned.
			listener.onListTouched(rv);
			return false;
		}

		@Override
		public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
	};

	public void setCallback(MapRefListener listener) {
		this.listener = listener;
	}

	/**
	 * The boolean returned by onListTouched is not used by this view.
	 */
	public interface MapRefListener {
		boolean onListTouched(View touchTarget);
		void onRefSelected(BookMeta meta, CrossRefVerseRange refs);
	}
}
