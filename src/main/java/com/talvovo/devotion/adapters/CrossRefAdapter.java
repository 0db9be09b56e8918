/*
 * Base adapter for vertical lists of cross refs in which each row holds its own horizontal list of
 * verse ranges, paged by prev/next buttons or by flinging. One SparseIntArray, owned by the
 * adapter and shared by reference with every CrossRefViewHolder, records per adapter position
 * which version key the row shows. Holders read it in bindVerse, write it when the centered range
 * changes, and then ask the outer adapter to rebind that row. Taps on a range or on the row title
 * go to the OnPositionChangeListener with the adapter position and version key.
 */
package com.talvovo.devotion.adapters;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvovo.devotion.R;
import com.talvovo.devotion.data.reader.CrossRef;
import com.talvovo.views.FlingRecyclerView;

import timber.log.Timber;

/**
 * Base for lists of cross refs where each row scrolls sideways through verse ranges. Subclasses
 * supply getItemCount() and getCrossRef.
 */
public abstract class CrossRefAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private OnPositionChangeListener listener;
    /**
     * Optional. When non-null it is added to every row's horizontal list, so one listener instance
     * sees touches from all rows.
     */
    private final RecyclerView.OnItemTouchListener itemTouchListener;
    /**
     * Adapter position to the version index chosen in that row (a key of the row's ranges). The
     * same instance is handed to every view holder, which reads and writes it directly.
     */
    private SparseIntArray selectedVerses = new SparseIntArray();

    public CrossRefAdapter(OnPositionChangeListener listener, RecyclerView.OnItemTouchListener itemTouchListener) {
        this.listener = listener;
        this.itemTouchListener = itemTouchListener;
    }

    /**
     * Puts the same version index on every position from 0 to getItemCount() - 1. Existing entries
     * are dropped first.
     */
    public void selectAll(int versionIndex) {
        selectedVerses.clear();
        for (int i = 0; i < getItemCount(); i++) {
            selectedVerses.put(i, versionIndex);
        }
        // Rebinds all rows so each scrolls to the range of the new version.
        notifyDataSetChanged();
    }

    /**
     * A null argument resets rows to version 0. Otherwise the entries are copied one by one, so
     * later edits to the caller's array don't affect the rows. No rebind is requested here.
     */
    void restoreSelections(SparseIntArray restoredSelections) {
        if (restoredSelections == null)    //default every row to the first position
            selectAll(0);
        else {
            selectedVerses.clear();
            for (int i = 0; i < restoredSelections.size(); i++) {
                final int key = restoredSelections.keyAt(i);
                selectedVerses.put(key, restoredSelections.valueAt(i));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View singleView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cross_ref_v_item, parent, false);
        return new CrossRefViewHolder(singleView, selectedVerses);
    }

    /**
     * Returns the live array, so changes made through it reach the rows at their next bind.
     */
    public SparseIntArray getSelections() {
        return selectedVerses;
    }

    abstract public CrossRef getCrossRef(int position);

    public interface OnPositionChangeListener {
        void onSelectionChanged(CrossRefAdapter adapter, int adapterPosition, int versionIndex);
    }

    class CrossRefViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, VerseRangeAdapter.Listener, FlingRecyclerView.Callback {
        private final FlingRecyclerView horizontalList;
        private final TextView title;
        private final VerseRangeAdapter verseAdapter;
        private final View prevButton;
        private final View nextButton;
        private final SparseIntArray positions;
        private VerseRangeAdapter.VerseRangeList ranges;

        public CrossRefViewHolder(View itemView, SparseIntArray positions) {
            super(itemView);
            this.positions = positions;
            final Context ctx = itemView.getContext();
            title = (TextView) itemView.findViewById(R.id.title);
            title.setOnClickListener(this);
            horizontalList = (FlingRecyclerView) itemView.findViewById(R.id.horizontal_list);
            if (itemTouchListener != null)
                horizontalList.addOnItemTouchListener(itemTouchListener);
            horizontalList.setCallback(this);
            LinearLayoutManager llm = new LinearLayoutManager(ctx, RecyclerView.HORIZONTAL, false);
            horizontalList.setLayoutManager(llm);
            verseAdapter = new VerseRangeAdapter(this);
            horizontalList.setAdapter(verseAdapter);
            prevButton = itemView.findViewById(R.id.prev);
            prevButton.setOnClickListener(this);
            nextButton = itemView.findViewById(R.id.next);
            nextButton.setOnClickListener(this);
        }

        private void notifyChange(int aPos, int versionIndex) {
            listener.onSelectionChanged(CrossRefAdapter.this, aPos, versionIndex);
        }

        /**
         * INVISIBLE keeps the buttons' space in the layout. With a single range, both buttons are
         * hidden.
         */
        private void updateNavButtons(int hPos) {
            prevButton.setVisibility(hPos > 0 ? View.VISIBLE : View.INVISIBLE);
            nextButton.setVisibility(hPos < verseAdapter.getItemCount() - 1 ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * @param aPos    - adapter position
         * @param section - the cross ref to show
         */
        public void bindVerse(int aPos, int dPos, CrossRef section) {
            // ranges is assigned first because rangePosition and the title lookup read it.
            // setRanges runs before updateNavButtons so the button test sees the new range count.
            ranges = section.verses.get(dPos);
            int hPos = rangePosition(aPos);
            title.setText(section.getTitle(dPos, ranges.keyAt(hPos)));
            verseAdapter.setRanges(ranges);
            horizontalList.scrollToPosition(hPos);
            updateNavButtons(hPos);
        }

        /**
         * The list position of the row's stored version. A row with no stored selection, or without
         * that version, starts at its first range.
         */
        private int rangePosition(int aPos) {
            // Example: with keys {0, 2, 5}, stored version 2 gives position 1. Stored version 3 is
            // absent, so indexOfKey is negative and the result is clamped to 0.
            return Math.max(0, ranges.indexOfKey(positions.get(aPos, 0)));
        }

        /**
         * The adapter position also serves as the index into section.verses.
         */
        public void bindSection(int aPos, CrossRef section) {
            bindVerse(aPos, aPos, section);
        }

        @Override
        public void onCenterChanged(int hPos) {
            int aPos = getAdapterPosition();
            // -1 when the row has no stored version yet.
            int oldVersion = positions.get(aPos, -1);
            int version = ranges.keyAt(hPos);
            positions.put(aPos, version);
            Timber.d("hPos:%d", hPos);
            // Only a changed version triggers a rebind, which refreshes the title and nav buttons
            // through bindVerse.
            if (oldVersion != version)
                CrossRefAdapter.this.notifyItemChanged(aPos);
        }

        @Override
        public void onVerseRangeClicked(VerseRangeAdapter verseRangeAdapter, int position) {
            int aPos = getAdapterPosition();
            notifyChange(aPos, ranges.keyAt(position));
        }

        @Override
        public void onClick(View v) {
            int aPos = getAdapterPosition();
            // The current horizontal position is taken from the stored version, not from the
            // list's scroll state.
            int hPos = rangePosition(aPos);
            final int startHPos = hPos;
            switch (v.getId()) {
                case R.id.next:
                    if (hPos < verseAdapter.getItemCount() - 1) {
                        hPos++;
                    }
                    break;
                case R.id.prev:
                    if (hPos > 0) {
                        hPos--;
                        horizontalList.scrollToPosition(hPos);
                        onCenterChanged(hPos);
                    }
                    break;
                // A title tap reports the current version and returns before the scroll step
                // below.
                case R.id.title:
                    notifyChange(aPos, ranges.keyAt(hPos));
                    return;
            }
            // next at the last range and prev at the first leave hPos unchanged, so nothing
            // scrolls and nothing is stored.
            if (startHPos != hPos) {
                horizontalList.scrollToPosition(hPos);
                onCenterChanged(hPos);
            }
        }
    }

}
