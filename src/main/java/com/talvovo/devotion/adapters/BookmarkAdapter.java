/*
 * Shows saved bookmarks as cards with a book logo, title, word and either the notes or the date,
 * plus share, read and delete buttons. The adapter keeps its own list, filled by setBookmarks, and
 * resolves each bookmark's book code against App's loaded books; a row whose code is empty or
 * unknown is blanked. Taps are dispatched by view id to the Listener with the position and the
 * bookmark, after checking that the position is still inside the list.
 */
package com.talvovo.devotion.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.data.reader.Book;
import com.talvovo.devotion.data.reader.Bookmark;
import com.talvovo.devotion.util.ThemeUtils;

import org.jsoup.internal.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class BookmarkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The adapter's own list; getItemCount, binding and clicks all read from it.
     */
    private List<Bookmark> bookmarks = new ArrayList();
    private final Listener listener;

    public interface Listener {
        void onDeleteClicked(int position, Bookmark bookmark);

        void onItemClicked(int position, Bookmark bookmark);

        void onShareClicked(int position, Bookmark bookmark);
    }

    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final CardView card;
        private final TextView description;
        private final FloatingActionButton deleteButton;
        private final View indicator;
        private final Listener listener;
        private final ImageView logo;
        private final FloatingActionButton readButton;
        private final FloatingActionButton shareButton;
        private final TextView title;
        private final TextView word;

        ViewHolder(View itemView, Listener listener) {
            super(itemView);
            this.listener = listener;
            // The whole card is clickable, and its taps fall to the default branch of onClick.
            itemView.setOnClickListener(this);
            this.card = (CardView) itemView;
            this.logo = (ImageView) this.card.findViewById(R.id.logo);
            this.title = (TextView) this.card.findViewById(R.id.title);
            this.word = (TextView) this.card.findViewById(R.id.word);
            this.shareButton = (FloatingActionButton) this.card.findViewById(R.id.share);
            this.shareButton.setOnClickListener(this);
            // mutate() keeps the tint from reaching drawables shared with other views.
            this.shareButton.getDrawable().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            // read_chapter has no case in onClick, so the read button also reports onItemClicked.
            this.readButton = (FloatingActionButton) this.card.findViewById(R.id.read_chapter);
            this.readButton.setOnClickListener(this);
            this.readButton.getDrawable().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            this.deleteButton = (FloatingActionButton) this.card.findViewById(R.id.delete);
            this.deleteButton.setOnClickListener(this);
            this.deleteButton.getDrawable().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            this.description = (TextView) this.card.findViewById(R.id.description);
            this.indicator = this.card.findViewById(R.id.indicator_view);
        }

        void bind(Bookmark bookmark) {
            // A null bookmark or an empty code blanks the whole row, then returns.
            String bookCode = bookmark != null ? bookmark.getBookCode() : null;
            Book book = null;
            if (TextUtils.isEmpty(bookCode)) {
                clear();
                return;
            }
            List<Book> books = App.getBooks();
            // Linear search of the app's books. If no code matches, the row is blanked as well.
            for (Book candidate : books) {
                String code = candidate.code;
                if (!TextUtils.isEmpty(code) && code.equals(bookCode)) {
                    book = candidate;
                    break;
                }
            }
            if (book != null) {
                int logoId = App.getBookCodes().getBookIcon(bookCode);
                this.logo.setImageResource(logoId);
                // Title and word come from the bookmark; the matched Book only confirms that the
                // code exists.
                this.title.setText(bookmark.getTitle());
                this.word.setText(bookmark.getWord());
                // Show the notes if there are any, otherwise the formatted date
                String description = (bookmark.notes == null || StringUtil.isBlank(bookmark.notes.trim())) ? h.c.c.c.DateFormatter.format(bookmark.date) : bookmark.notes.trim();
                // Notes of only whitespace fall back to the date, and notes that are shown have
                // their outer spaces removed.
                this.description.setText(description);
                // TYPE_USER entries show the share button and the color indicator
                boolean isHighlight = bookmark.type == Bookmark.TYPE_USER;
                if (isHighlight) {
                    int color = bookmark.color;
                    // -1, the default, means no colour was chosen; opaque colours are negative too.
                    if (color == -1) {
                        // With no chosen colour, the indicator uses 30 percent white on dark
                        // themes and 30 percent black otherwise.
                        color = ContextCompat.getColor(this.indicator.getContext(), ThemeUtils.isDarkTheme() ? R.color.white_30p : R.color.black_30p);
                    }
                    this.indicator.setBackgroundColor(color);
                }
                // The share button and the indicator are shown only for TYPE_USER.
                this.shareButton.setVisibility(isHighlight ? View.VISIBLE : View.GONE);
                this.indicator.setVisibility(isHighlight ? View.VISIBLE : View.GONE);
                return;
            }
            clear();
        }

        // A recycled row keeps nothing of the bookmark it showed before.
        private void clear() {
            this.logo.setImageDrawable(null);
            this.title.setText("");
            this.word.setText("");
            this.description.setText("");
            this.shareButton.setVisibility(View.GONE);
            this.indicator.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // The live list size is checked as well, because the list can shrink without rows
            // being notified and leave a holder position past the end.
            if (position >= 0 && position < BookmarkAdapter.this.bookmarks.size() && this.listener != null) {
                Bookmark bookmark = BookmarkAdapter.this.bookmarks.get(position);
                if (bookmark != null) {
                    switch (view.getId()) {
                        case R.id.delete:
                            // Only reports the tap; the adapter's list is left unchanged here.
                            this.listener.onDeleteClicked(position, bookmark);
                            return;
                        case R.id.share:
                            this.listener.onShareClicked(position, bookmark);
                            return;
                        default:
                            this.listener.onItemClicked(position, bookmark);
                            return;
                    }
                }
            }
        }
    }

    public BookmarkAdapter(Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.bookmarks.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ViewHolder) holder).bind(getBookmark(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // Every holder gets the listener given to the constructor, which cannot be changed later.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_item1, parent, false), this.listener);
    }

    public Bookmark getBookmark(int position) {
        return this.bookmarks.get(position);
    }

    public boolean removeBookmark(Bookmark bookmark) {
        // Removes the first bookmark that equals the argument and returns whether one was found;
        // no rows are notified.
        return this.bookmarks.remove(bookmark);
    }

    public void setBookmarks(List<? extends Bookmark> list) {
        // Copies the entries into the adapter's own list, so later changes to the argument do not
        // reach the adapter; nothing is notified.
        this.bookmarks.clear();
        this.bookmarks.addAll(list);
    }
}
