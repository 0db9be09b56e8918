/*
 * Lists the chapter numbers of one book and reports which chapter is tapped. setBook derives the
 * numbers from the App book's chapter count, and a Filter narrows them by matching the typed text
 * against each number's digits. Each holder remembers the book code and chapter it was bound with,
 * so a click reports the values shown on that row. Every bind replays a short fade-in.
 */
package com.talvovo.devotion.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.data.reader.Book;

import java.util.ArrayList;
import java.util.List;

public class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.ViewHolder> implements Filterable {
    private String bookCode;
    private List<Integer> allChapters;
    private Filter filter;
    /**
     * The rows shown: either allChapters itself or a filtered copy of it.
     */
    private List<Integer> filteredChapters;
    private Listener listener;

    public interface Listener {
        void onChapterClicked(String bookCode, int chapter);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private String bookCode;
        /**
         * Stored at bind time so a click reports what the row shows, even if setBook has since
         * changed the adapter's code.
         */
        private int chapter;
        private final AlphaAnimation fadeIn;
        private final Listener listener;
        private final TextView title;

        ViewHolder(View itemView, Listener listener) {
            super(itemView);
            this.listener = listener;
            itemView.setOnClickListener(this);
            // Made once per holder and restarted on every bind, so rows fade in over 100 ms as
            // they are bound.
            this.fadeIn = new AlphaAnimation(0.0f, 1.0f);
            this.fadeIn.setDuration(100);
            this.title = (TextView) itemView.findViewById(R.id.title);
        }

        void bind(String bookCode, int chapter) {
            this.bookCode = bookCode;
            this.chapter = chapter;
            this.title.setText(String.valueOf(chapter));
            this.itemView.startAnimation(this.fadeIn);
        }

        @Override
        public void onClick(View view) {
            if (getAdapterPosition() >= 0 && this.listener != null) {
                this.listener.onChapterClicked(this.bookCode, this.chapter);
            }
        }
    }

    public ChapterAdapter(String bookCode) {
        setBook(bookCode);
    }

    private int getChapter(int position) {
        return this.filteredChapters.get(position);
    }

    private Filter createFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                List<Integer> filteredData = new ArrayList();
                if (constraint == null || constraint.length() == 0) {
                    filterResults.count = ChapterAdapter.this.allChapters.size();
                    filterResults.values = ChapterAdapter.this.allChapters;
                } else {
                    // Digit substring match: "1" keeps 1, 10 to 19, 21, 31 and so on, and "12"
                    // keeps 12 and 112.
                    String filterPattern = constraint.toString().toLowerCase();
                    for (int i = 0; i < ChapterAdapter.this.allChapters.size(); i++) {
                        if (String.valueOf(ChapterAdapter.this.allChapters.get(i)).toLowerCase().contains(filterPattern)) {
                            filteredData.add(ChapterAdapter.this.allChapters.get(i));
                        }
                    }
                    filterResults.count = filteredData.size();
                    filterResults.values = filteredData;
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An empty filter publishes allChapters itself, so the two fields point at the
                // same list again.
                ChapterAdapter.this.filteredChapters = (ArrayList) results.values;
                ChapterAdapter.this.notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Passes the adapter's current code, so rows bound before a later setBook keep the old
        // code until they are rebound.
        holder.bind(this.bookCode, getChapter(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chapter_item, parent, false);
        // Holders keep the listener present when they are created, so a later setListener reaches
        // only new holders.
        return new ViewHolder(view, this.listener);
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops the fade on detached rows so that a recycled view does not carry an unfinished
        // animation.
        holder.itemView.clearAnimation();
    }

    /**
     * Builds chapters 1 to book.chapters. For example, 5 gives [1, 2, 3, 4, 5], and an unknown code
     * gives an empty list. The filter is reset, but the view is not notified.
     */
    public void setBook(String bookCode) {
        this.bookCode = bookCode;
        List<Integer> list = new ArrayList();
        Book book = App.getBookByCode(bookCode);
        if (book != null) {
            for (int i = 1; i <= book.chapters; i++) {
                list.add(i);
            }
        }
        this.allChapters = list;
        this.filteredChapters = list;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.filteredChapters.size();
    }

    @Override
    public Filter getFilter() {
        if (this.filter == null) {
            this.filter = createFilter();
        }
        return this.filter;
    }
}
