/*
 * Shows a list of book versions as checkable labels and keeps one of them selected by index. The
 * adapter owns the list and selectedIndex. Each BookViewHolder reads selectedIndex when bound to
 * decide its checked state. On a tap it moves the selection, asks the RecyclerView to rebind the
 * old and new rows, then reports the pick to the OnBookSelectedListener given at construction.
 * setBooks and setSelectedIndex change state without notifying, so rows already on screen show the
 * change only after the caller notifies the adapter.
 */
package com.talvovo.devotion.adapters;

import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.talvovo.devotion.R;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.util.ColorStateUtil;
import com.talvovo.devotion.util.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class BookVersionAdapter extends RecyclerView.Adapter<BookVersionAdapter.BookViewHolder> {
    /**
     * Own list filled by setBooks; the caller's list is not kept, so later changes to it don't
     * reach the adapter.
     */
    private List<BookMeta> books = new ArrayList<>();
    /**
     * Position of the checked row. It starts at 0, so the first book shows checked until set
     * otherwise, and it is not checked against the size of books.
     */
    private int selectedIndex;
    private final OnBookSelectedListener listener;

    public BookVersionAdapter(OnBookSelectedListener listener) {
        this.listener = listener;
    }

    public BookMeta getBook(int position) {
        return books.get(position);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, int position) {
        holder.bind(position, getBook(position));
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cross_ref_version_item, parent, false);
        return new BookViewHolder(itemView);
    }

    /**
     * Replaces the contents in place, clearing first and then adding the new books.
     */
    public void setBooks(List<BookMeta> bks) {
        books.clear();
        books.addAll(bks);
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    public interface OnBookSelectedListener {
        void onBookSelected(int index, BookMeta book);
    }

    class BookViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CheckBox checkBox;

        public BookViewHolder(View itemView) {
            super(itemView);
            ColorStateList fontColors = ColorStateUtil.tintStateList(
                    androidx.core.content.ContextCompat.getColor(itemView.getContext(), ThemeUtils.isDarkTheme() ? R.color.gray_500 : R.color.gray_700),
                    ThemeUtils.getThemeColor(itemView.getContext(), R.attr.textColorPrimary));
            checkBox = itemView.findViewById(R.id.title);
            // An empty StateListDrawable removes the check box mark, so the only sign of the
            // checked state is the text color from fontColors. That color switches by view state
            // between a gray that depends on the dark theme and the primary text color.
            checkBox.setButtonDrawable(new StateListDrawable());
            checkBox.setTextColor(fontColors);
            checkBox.setOnClickListener(this);
        }

        private void bind(int position, BookMeta book) {
            checkBox.setText(book.code);
            // Comparing with selectedIndex at bind time is what makes the old row uncheck and the
            // new one check after both are rebound.
            final boolean checked = position == selectedIndex;
            checkBox.setChecked(checked);
            itemView.setTag(position);
        }

        @Override
        public void onClick(View v) {
            int index = getAdapterPosition();
            // -1 while the list is being changed: the tap selects nothing.
            if (index < 0) {
                return;
            }
            // The old index is read before it is overwritten so both rows get passed to notifyItemChanged.
            // Clicking the checked row passes the same index twice.
            int oldPos = selectedIndex;
            selectedIndex = index;
            BookVersionAdapter.this.notifyItemChanged(oldPos);
            BookVersionAdapter.this.notifyItemChanged(index);
            // The listener runs last, after both rows have been queued for rebind.
            listener.onBookSelected(index, books.get(index));
        }
    }
}
