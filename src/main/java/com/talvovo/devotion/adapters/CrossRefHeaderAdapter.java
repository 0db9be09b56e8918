/*
 * Lays out PassageSegments as one flat list in which each segment contributes a header row
 * followed by one row per cross ref. setData builds headerPositions and itemCount from the segment
 * sizes. getItemViewType and getSectionForHeader scan headerPositions. locatePosition walks the
 * segment sizes to turn an adapter position into a (segment, ref) pair, and cross ref rows are
 * then bound through the base class's CrossRefViewHolder. Each call to setData resets selections
 * or restores them from its argument.
 */
package com.talvovo.devotion.adapters;

import android.util.Pair;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvovo.devotion.R;
import com.talvovo.devotion.data.ParcelableArrayList;
import com.talvovo.devotion.data.genealogy.PassageSegment;
import com.talvovo.devotion.data.reader.CrossRef;

import java.util.List;

/**
 * A CrossRefAdapter that shows a header row before each section of cross refs.
 * <p/>
 * The aggregate position maps into section headers and appropriate elements.
 */

public class CrossRefHeaderAdapter extends CrossRefAdapter {
    private ParcelableArrayList<PassageSegment> sections = new ParcelableArrayList<>();
    /**
     * Built by setData and null before the first call, so getItemViewType and getSectionForHeader
     * need setData to have run.
     */
    private int[] headerPositions; //position in the overall recyclerView of each section header
    private int itemCount = 0;

    public CrossRefHeaderAdapter(OnPositionChangeListener listener, RecyclerView.OnItemTouchListener itemTouchListener) {
        super(listener, itemTouchListener);
    }

    public ParcelableArrayList<PassageSegment> getSections() {
        return sections;
    }

    public CrossRef getCrossRefAt(Pair<Integer, Integer> position) {
        return sections.get(position.first).refs.get(position.second);
    }

    public PassageSegment getSectionForHeader(int adapterPosition) {
        for (int i = 0; i < headerPositions.length; i++) {
            if (headerPositions[i] == adapterPosition)
                return sections.get(i);
        }
        return null;
    }

    /**
     * Example with segments of 2 and 3 refs, whose headers sit at 0 and 3: position 4 becomes 3,
     * which exceeds segment 0's 2 refs, so it drops by 3 to 0 and yields (1, 0). onBindViewHolder
     * calls this only for view type 0 rows. A position past the last segment returns null.
     */
    public Pair<Integer, Integer> locatePosition(int position) {
        position--;     //The first item position=0 is the heading
        for (int j = 0; j < sections.size(); j++) {
            int currentSize = sections.get(j).refs.size();
            if (position < currentSize)
                return new Pair<>(j, position);
            else {
                // The extra 1 skips the next segment's header.
                position -= currentSize + 1;
            }
        }
        return null;
    }

    public void setData(List<PassageSegment> passages, SparseIntArray restoredSelections) {
        sections.clear();
        sections.addAll(passages);
        super.restoreSelections(restoredSelections);
        itemCount = 0;
        headerPositions = new int[passages.size()];
        for (int i = 0; i < passages.size(); i++) {
            final PassageSegment section = passages.get(i);
            // The header takes the current slot and the segment's refs follow. For sizes 2 and 3
            // this gives headers at 0 and 3 and an itemCount of 7.
            headerPositions[i] = itemCount++;
            itemCount += section.refs.size();
        }
    }


    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 1 marks a header row and 0 a cross ref row. onCreateViewHolder relies on the
        // same two values.
        for (int i : headerPositions) {
            if (i == position) return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int viewType = getItemViewType(position);
        if (viewType == 1) {
            final HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
            // Gets the segment whose header slot matches the position.
            viewHolder.bindTitle(getSectionForHeader(position));
        } else {    //find the corresponding section and position for this element (ignore the headers)
            Pair<Integer, Integer> seg = locatePosition(position);
            if (seg != null) {
                CrossRef ref = sections.get(seg.first).refs.get(seg.second);
                ((CrossRefViewHolder) holder).bindVerse(position, seg.second, ref);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Headers get their own layout. View type 0 gets the base class's cross ref row, whose
        // holder shares the selection array.
        if (viewType == 1) {
            View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cross_ref_v_header_item, parent, false);
            return new HeaderViewHolder(headerView);
        } else
            return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public CrossRef getCrossRef(int adapterPosition) {
        Pair<Integer, Integer> position = locatePosition(adapterPosition);
        if (position != null)
            return getCrossRefAt(position);
        return null;
    }


    class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
        }

        public void bindTitle(PassageSegment section) {
            title.setText(section.label);
        }

    }

}
