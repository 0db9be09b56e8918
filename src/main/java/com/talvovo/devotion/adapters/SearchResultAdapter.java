/*
 * Binds search result rows from a cursor, each showing the verse's book icon, title and text.
 * Every occurrence of each search query in the text is highlighted in bold and a color.
 * loadQueries fills the query list from a URI, and setHighlightColor sets the color and the case
 * mode. Both are read at the next bind, so rows already shown change only when rebound. A tap
 * hands the row's verse to the OnVerseClickListener.
 */
package com.talvovo.devotion.adapters;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.data.reader.Verse;
import com.talvovo.devotion.database.VerseDao;
import com.talvovo.devotion.storage.providers.VersesProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchResultAdapter extends h.c.a.CursorRecyclerViewAdapter<SearchResultAdapter.SearchViewHolder> {
    private OnVerseClickListener listener;
    /**
     * Index 0 holds the bold style and index 1 the color span, which is green until
     * setHighlightColor replaces it.
     */
    private CharacterStyle[] highlightStyles;
    private List<String> queries = new ArrayList<>();
    private boolean caseSensitive;

    /**
     * @param c The cursor from which to get the data.
     */
    public SearchResultAdapter(Cursor c, OnVerseClickListener listener) {
        super(c);
        this.listener = listener;
        highlightStyles = new CharacterStyle[2];
        highlightStyles[0] = new StyleSpan(Typeface.BOLD);
        highlightStyles[1] = new ForegroundColorSpan(Color.GREEN);
    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_item, parent, false);
        return new SearchViewHolder(itemView, listener);
    }

    public void setHighlightColor(int color, boolean caseSensitive) {
        highlightStyles[1] = new ForegroundColorSpan(color);
        this.caseSensitive = caseSensitive;
    }

    public void loadQueries(Uri uri) {
        queries.clear();
        // A null URI leaves the list empty, so text is shown without highlighting.
        if (uri != null)
            queries.addAll(VersesProvider.CaseMode.parseQueries(uri));
    }


    @Override
    public void onBindViewHolder(SearchViewHolder holder, Cursor cursor) {
        // Each bind builds a new Verse from the cursor's current row, and the holder keeps it for
        // the click.
        Verse verse = VerseDao.verseFromCursor(cursor);
        holder.bind(highlightStyles, caseSensitive, verse, queries);
    }

    static class SearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleView;
        private TextView wordView;
        private OnVerseClickListener listener;
        private Verse verse;
        private ImageView logo;


        public SearchViewHolder(View itemView, OnVerseClickListener listener) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.listener = listener;
            logo = (ImageView) itemView.findViewById(R.id.logo);
            titleView = (TextView) itemView.findViewById(R.id.title);
            wordView = (TextView) itemView.findViewById(R.id.word);
        }

        private SpannableStringBuilder highlight(CharacterStyle[] styles, boolean caseSensitive, List<String> queries, String text) {
            SpannableStringBuilder highlighted = new SpannableStringBuilder(text);
            for (String query : queries) {
                // Doubled single quotes become one, so a query of don''t matches don't in the
                // verse text.
                query = query.replace("''", "\'");
                // The query is matched as literal text, so "(" or "." are plain characters.
                Pattern pattern = caseSensitive ? Pattern.compile(Pattern.quote(query)) : Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE);
                // Offsets found in text are valid in highlighted because the builder starts with
                // the same string.
                Matcher matcher = pattern.matcher(text);
                while (matcher.find()) {
                    int start = matcher.start();
                    int end = matcher.end();
                    for (CharacterStyle style : styles) {
                        // wrap gives a new span object for each match, since setting one shared
                        // span again on a Spannable would move it rather than add it. Matches from
                        // different queries can overlap, and their spans stack.
                        highlighted.setSpan(CharacterStyle.wrap(style), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                }
            }
            return highlighted;
        }

        public void bind(CharacterStyle[] styles, boolean caseSensitive, Verse verse, List<String> queries) {
            this.verse = verse;
            int icon = App.getBookCodes().getBookIcon(verse.getBookCode());
            logo.setImageResource(icon);
            titleView.setText(verse.getTitle());
            SpannableStringBuilder highlighted = highlight(styles, caseSensitive, queries, verse.getWord());
            wordView.setText(highlighted);
        }

        @Override
        public void onClick(View view) {
            // verse is null until the first bind, so a tap before then does nothing.
            if (listener != null && verse != null)
                listener.onVerseClick(verse);
        }
    }

    public interface OnVerseClickListener {
        void onVerseClick(Verse verse);
    }

}
