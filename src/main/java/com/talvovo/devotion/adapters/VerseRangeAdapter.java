/*
 * Shows the verse ranges held in a VerseRangeList, one tappable row per range, and reports each
 * tap with the adapter and the row position. VerseRangeList is a parcelable sparse array of
 * CrossRefVerseRange, so a range list can be written to a Parcel and rebuilt through CREATOR.
 */
package com.talvovo.devotion.adapters;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvovo.devotion.R;
import com.talvovo.devotion.data.reader.CrossRefVerseRange;
import com.talvovo.devotion.data.ParcelableSparseArray;

public class VerseRangeAdapter extends RecyclerView.Adapter<VerseRangeAdapter.ViewHolder> {
    private Listener listener;
    /**
     * Null until setRanges runs, and getItemCount reads it directly, so ranges must be set before
     * the list is laid out.
     */
    private VerseRangeList ranges;

    public static class VerseRangeList extends ParcelableSparseArray<CrossRefVerseRange> implements Parcelable {
        public static final Parcelable.Creator<VerseRangeList> CREATOR = new Parcelable.Creator<VerseRangeList>() {
            @Override
            public VerseRangeList createFromParcel(Parcel in) {
                return new VerseRangeList(in);
            }

            @Override
            public VerseRangeList[] newArray(int size) {
                return new VerseRangeList[size];
            }
        };

        public VerseRangeList() {}

        VerseRangeList(Parcel in) {
            super(in);
        }
    }

    public interface Listener {
        void onVerseRangeClicked(VerseRangeAdapter verseRangeAdapter, int position);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView wordView;

        public ViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            this.wordView = (TextView) v.findViewById(R.id.word);
        }

        private void bind(int position, CrossRefVerseRange verseRange) {
            this.wordView.setText(verseRange.getVerses());
            this.itemView.setTag(position);
        }

        @Override
        public void onClick(View v) {
            VerseRangeAdapter.this.listener.onVerseRangeClicked(VerseRangeAdapter.this, getAdapterPosition());
        }
    }

    public VerseRangeAdapter(Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.ranges.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Rows take their range by index with valueAt, not by key.
        holder.bind(position, this.ranges.valueAt(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cross_ref_item, parent, false));
    }

    public void setRanges(VerseRangeList ranges) {
        // Compared by reference: passing the same instance again after changing its contents does
        // not notify, so no rows are rebound.
        if (this.ranges != ranges) {
            this.ranges = ranges;
            notifyDataSetChanged();
        }
    }
}
