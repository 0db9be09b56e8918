package com.talvovo.devotion.storage.providers;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.talvovo.devotion.App;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.data.settings.AppPrefs;

/**
 * Suggestions for the search view: the saved recent queries that hold the typed text, then words
 * of the search version that start with the last typed word (VerseSuggestDao).
 */
public class VerseSuggestionsProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.talvovo.devotion.verses.suggest";
    public static final int MODE = DATABASE_MODE_QUERIES;
    private static final int WORD_LIMIT = 10;
    private static final String[] COLUMNS = {BaseColumns._ID, SearchManager.SUGGEST_COLUMN_FORMAT,
            SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_QUERY};

    public VerseSuggestionsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor recent = super.query(uri, projection, selection, selectionArgs, sortOrder);
        String text = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : null;
        if (recent == null || text == null || text.trim().isEmpty()) {
            return recent;
        }
        MatrixCursor result = new MatrixCursor(COLUMNS);
        long id = 0;
        try {
            while (recent.moveToNext()) {
                result.addRow(new Object[]{id++, recent.getString(recent.getColumnIndex(SearchManager.SUGGEST_COLUMN_FORMAT)),
                        recent.getString(recent.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1)),
                        recent.getString(recent.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)),
                        recent.getString(recent.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY))});
            }
        } finally {
            recent.close();
        }
        String word = text.substring(text.lastIndexOf(' ') + 1);
        if (word.isEmpty()) {
            return result;
        }
        BookMeta meta = BookMeta.getBible(AppPrefs.SearchPrefs.getVersion());
        Cursor words = App.getAnalytics().verseSuggestDao(meta).searchSuggestions(word, WORD_LIMIT);
        if (words != null) {
            try {
                while (words.moveToNext()) {
                    String suggestion = words.getString(0);
                    if (suggestion != null && !suggestion.isEmpty()) {
                        result.addRow(new Object[]{id++, null, null, suggestion, suggestion});
                    }
                }
            } finally {
                words.close();
            }
        }
        return result;
    }
}
