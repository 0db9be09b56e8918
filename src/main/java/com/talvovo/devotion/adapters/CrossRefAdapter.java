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

/**
 * Base for lists of cross refs where each row scrolls sideways through verse ranges. Subclasses
 * supply c() and getCrossRef.
 */
public abstract class CrossRefAdapter extends RecyclerView.g<RecyclerView.d0> {
    private OnPositionChangeListener listener;
    private final RecyclerView.s viewPool;
    /**
     * Adapter position to the horizontal index chosen in that row. The same instance is handed to
     * every view holder, which reads and writes it directly.
     */
    private SparseIntArray selectedVerses = new SparseIntArray();

    public CrossRefAdapter(OnPositionChangeListener listener, RecyclerView.s viewPool) {
        this.listener = listener;
        this.viewPool = viewPool;
    }

    /**
     * Puts the same horizontal index on every position from 0 to c() - 1. Existing entries are
     * dropped first.
     */
    public void selectAll(int pos) {
        selectedVerses.clear();
        for (int i = 0; i < c(); i++) {
            selectedVerses.put(i, pos);
        }
        h();
    }

    /**
     * Entries are copied one by one, so the caller's array is not kept.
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
    public RecyclerView.d0 n(ViewGroup parent, int viewType) {
        View singleView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cross_ref_v_item, parent, false);
        return new CrossRefViewHolder(singleView, selectedVerses);
    }

    public SparseIntArray getSelections() {
        return selectedVerses;
    }

    abstract public CrossRef getCrossRef(int i);

    public interface OnPositionChangeListener {
        void onSelectionChanged(CrossRefAdapter adapter, int adapterPosition, int hPosition);
    }

    class CrossRefViewHolder extends RecyclerView.d0 implements View.OnClickListener, VerseRangeAdapter.Listener, FlingRecyclerView.Callback {
        private final FlingRecyclerView horizontalList;
        private final TextView title;
        private final VerseRangeAdapter verseAdapter;
        private final View prevButton;
        private final View nextButton;
        private final SparseIntArray positions;

        public CrossRefViewHolder(View itemView, SparseIntArray positions) {
            super(itemView);
            this.positions = positions;
            final Context ctx = d.getContext();
            title = (TextView) itemView.findViewById(R.id.title);
            title.setOnClickListener(this);
            horizontalList = (FlingRecyclerView) d.findViewById(R.id.horizontal_list);
            if (viewPool != null)
                horizontalList.l(viewPool);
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

        /**
         * listener is never null-checked, so the constructor must receive one.
         */
        private void notifyChange(int aPos, int hPos) {
            listener.onSelectionChanged(CrossRefAdapter.this, aPos, hPos);
        }

        /**
         * INVISIBLE still takes its layout space, unlike GONE. With a single range, both buttons
         * are hidden.
         */
        private void updateNavButtons(int hPos) {
            prevButton.setVisibility(hPos > 0 ? View.VISIBLE : View.INVISIBLE);
            nextButton.setVisibility(hPos < verseAdapter.c() - 1 ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * @param aPos    - adapter position
         * @param section - the cross ref to show
         */
        public void bindVerse(int aPos, int dPos, CrossRef section) {
            // A row with no stored selection starts at the first range.
            int hPos = positions.get(aPos, 0);
            title.setText(section.getTitle(dPos, hPos));
            verseAdapter.setRanges(section.verses.get(dPos));
            horizontalList.l1(hPos);
            updateNavButtons(hPos);
        }

        /**
         * Uses the adapter position as the data index as well.
         */
        public void bindSection(int aPos, CrossRef section) {
            bindVerse(aPos, aPos, section);
        }

        @Override
        public void onCenterChanged(int hPos) {
            int aPos = l();
            // The -1 default means the first report for a row with no entry always counts as a
            // change.
            int oldHPos = positions.get(aPos, -1);
            positions.put(aPos, hPos);
            m.a.a.b("hPos:%d", hPos);
            if (oldHPos != hPos)
                CrossRefAdapter.this.i(aPos);
        }

        @Override
        public void onVerseRangeClicked(VerseRangeAdapter verseRangeAdapter, int i) {
            int aPos = l();
            notifyChange(aPos, i);
        }

        /**
         * Next and prev stay within 0 .. range count - 1. A title click only reports the current
         * index and moves nothing.
         */
        @Override
        public void onClick(View v) {
            int aPos = l();
            int hPos = positions.get(aPos, 0);
            final int startHPos = hPos;
            switch (v.getId()) {
                case R.id.next:
                    if (hPos < verseAdapter.c() - 1) {
                        hPos++;
                    }
                    break;
                case R.id.prev:
                    if (hPos > 0) {
                        hPos--;
                        horizontalList.l1(hPos);
                        onCenterChanged(hPos);
                    }
                    break;
                case R.id.title:
                    notifyChange(aPos, hPos);
                    return;
            }
            if (startHPos != hPos) {
                horizontalList.l1(hPos);
                onCenterChanged(hPos);
            }
        }
    }

}
