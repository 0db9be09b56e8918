/*
 * Shows a filterable list of books as cards and reports which one the user picks. Two index spaces
 * meet here: row positions in filteredBooks, and indexes in App's book list, which bind,
 * selectedPosition and the listener's second argument use. onBindViewHolder converts each row to
 * its App index with App.indexOfBook, and the holder looks the book up again through
 * App.getBookAt. A selection stores the App index and rebinds every row, so only the matching card
 * takes the highlight colour.
 */
package com.talvovo.devotion.adapters;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.data.reader.Book;
import com.talvovo.devotion.util.ChapterNavigator;
import com.talvovo.devotion.util.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class BookAdapter extends RecyclerView.Adapter<BookAdapter.ViewHolder> implements Filterable {
    /**
     * The unfiltered list; an empty filter hands this same object back as its result.
     */
    private List<Book> allBooks;
    private Filter filter;
    private List<Book> filteredBooks;
    private Listener listener;
    /**
     * An App book-list index, not a row position; 0 highlights the first book until something else
     * is selected.
     */
    private int selectedPosition = 0;

    public interface Listener {
        void onSelected(int filterIndex, int index);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final CardView card;
        private final ColorStateList defaultCardColor;
        private final Listener listener;
        private final ImageView logo;
        /**
         * App book-list index of the bound book, or -1 when its code was not found.
         */
        private int position;
        private final TextView title;

        ViewHolder(View itemView, Listener listener) {
            super(itemView);
            this.listener = listener;
            itemView.setOnClickListener(this);
            this.card = (CardView) itemView;
            // Captured once so that a recycled holder which was highlighted can be restored to the
            // normal colour.
            this.defaultCardColor = this.card.getCardBackgroundColor();
            this.logo = (ImageView) this.card.findViewById(R.id.logo);
            this.title = (TextView) this.card.findViewById(R.id.title);
        }

        void bind(int position) {
            this.position = position;
            // The highlight colour depends on both the blank-background setting and the theme,
            // which gives four combinations.
            if (BookAdapter.this.selectedPosition >= 0 && BookAdapter.this.selectedPosition == position) {
                int colorResId;
                if (ThemeUtils.isBlankBackground()) {
                    colorResId = ThemeUtils.isDarkTheme() ? R.color.gray_500 : R.color.gray_300;
                } else {
                    colorResId = ThemeUtils.isDarkTheme() ? R.color.black_80p : R.color.white_70p;
                }
                this.card.setCardBackgroundColor(ContextCompat.getColor(this.card.getContext(), colorResId));
            } else {
                this.card.setCardBackgroundColor(this.defaultCardColor);
            }
            // position is an App index, so a -1 from indexOfBook yields null here and a blank
            // title.
            Book book = App.getBookAt(position);
            if (book != null) {
                this.title.setText(book.getTitle());
                this.logo.setImageResource(App.getBookCodes().getBookIcon(book.code));
                return;
            }
            this.title.setText(App.isDebugMode() ? "Add Code in CODES.java" : "");
        }

        @Override
        public void onClick(View view) {
            // An adapter position below 0 means the holder is not bound to a row, so the tap is
            // ignored.
            if (getAdapterPosition() >= 0 && this.listener != null) {
                BookAdapter.this.selectedPosition = this.position;
                Book book = App.getBookAt(this.position);
                if (book != null) {
                    // The listener receives the index in filteredBooks (or -1 if absent), as
                    // selectByCode gives it, and the index in the app's book list.
                    int filterIndex = ChapterNavigator.indexOfBook(BookAdapter.this.filteredBooks, book);
                    this.listener.onSelected(filterIndex, this.position);
                    // Rebinding every row clears the old highlight and draws the new one.
                    BookAdapter.this.notifyDataSetChanged();
                }
            }
        }
    }

    public BookAdapter(List<Book> books) {
        setBooks(books);
    }

    private Filter createFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                List<Book> filtered = new ArrayList();
                if (constraint == null || constraint.length() == 0) {
                    filterResults.count = BookAdapter.this.allBooks.size();
                    filterResults.values = BookAdapter.this.allBooks;
                } else {
                    // Case-insensitive substring match on the title: "gen" keeps "Genesis" and
                    // drops "Exodus".
                    String filterPattern = constraint.toString().toLowerCase();
                    for (int i = 0; i < BookAdapter.this.allBooks.size(); i++) {
                        if (BookAdapter.this.allBooks.get(i).getTitle().toLowerCase().contains(filterPattern)) {
                            filtered.add(BookAdapter.this.allBooks.get(i));
                        }
                    }
                    filterResults.count = filtered.size();
                    filterResults.values = filtered;
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter calls this on the UI thread after performFiltering has run on a worker
                // thread.
                BookAdapter.this.filteredBooks = (ArrayList) results.values;
                BookAdapter.this.notifyDataSetChanged();
            }
        };
    }

    public Book getBook(int position) {
        return this.filteredBooks.get(position);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Maps the row to its App index, because holder.bind expects that index and not the row
        // position.
        holder.bind(App.indexOfBook(getBook(position).code));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.book_item, parent, false);
        // Each holder keeps the listener that was set when it was created, so a later setListener
        // reaches only holders created afterwards.
        return new ViewHolder(view, this.listener);
    }

    public void setBooks(List<Book> books) {
        // Both fields point at the given object and nothing is notified, so the caller must
        // refresh the view.
        this.allBooks = books;
        this.filteredBooks = books;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void select(int filterIndex, int origIndex) {
        // Stores the App index for highlighting but does not rebind any rows itself.
        this.selectedPosition = origIndex;
        if (this.listener != null) {
            this.listener.onSelected(filterIndex, origIndex);
        }
    }

    public void selectByCode(String code) {
        Book book = App.getBookByCode(code);
        // Both lookups must succeed; an unknown code, or one that BookCodes rejects, does nothing.
        int index = App.indexOfBook(code);
        if (book != null && index >= 0) {
            select(ChapterNavigator.indexOfBook(this.filteredBooks, book), index);
        }
    }

    @Override
    public int getItemCount() {
        return this.filteredBooks.size();
    }

    @Override
    public Filter getFilter() {
        if (this.filter == null) {
            this.filter = createFilter();
        }
        return this.filter;
    }

    @Override
    public long getItemId(int position) {
        return getBook(position).bookId;
    }
}
