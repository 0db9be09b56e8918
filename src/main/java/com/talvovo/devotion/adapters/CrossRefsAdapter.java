/*
 * Feeds a CrossRefs collection into the CrossRefAdapter base class, which supplies the view
 * holders. The adapter reports zero rows until setCrossRefs is called. Setting a collection also
 * passes the given verse-range positions to the base class's restoreSelections. Rows whose
 * cross-reference is null are left unbound.
 */
package com.talvovo.devotion.adapters;

import android.util.SparseIntArray;

import androidx.recyclerview.widget.RecyclerView;

import com.talvovo.devotion.data.reader.CrossRef;
import com.talvovo.devotion.data.reader.CrossRefs;

public class CrossRefsAdapter extends CrossRefAdapter {
    private CrossRefs crossRefs = null;

    public CrossRefsAdapter(CrossRefAdapter.OnPositionChangeListener positionListener, RecyclerView.OnItemTouchListener itemTouchListener) {
        super(positionListener, itemTouchListener);
    }

    public CrossRefs getCrossRefs() {
        return this.crossRefs;
    }

    public void setCrossRefs(CrossRefs crossRefs, SparseIntArray verseRangePositions) {
        this.crossRefs = crossRefs;
        super.restoreSelections(verseRangePositions);
    }

    @Override
    public int getItemCount() {
        return this.crossRefs != null ? this.crossRefs.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CrossRef crossRef = getCrossRef(position);
        if (crossRef != null) {
            ((CrossRefAdapter.CrossRefViewHolder) holder).bindSection(position, crossRef);
        }
    }

    @Override
    public CrossRef getCrossRef(int position) {
        return this.crossRefs.get(position);
    }
}
