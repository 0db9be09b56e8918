/*
 * Runs verse searches through a content provider and lists the hits with highlighted matches. A
 * query arrives either in the intent's "query" extra, which is handed to the search view's
 * submitQuery, or from the user submitting text; submission stores the query and restarts loader
 * 1, whose onCreateLoader builds a search URI from the query and the current search preferences.
 * When the cursor arrives the adapter gets the rows and that URI, and a non-null result is
 * recorded in recent suggestions. Query and URI are kept across recreation, and tapping a verse
 * opens it in WordActivity.
 */
package com.talvovo.devotion.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.talvovo.devotion.R;
import com.talvovo.devotion.adapters.SearchResultAdapter;
import com.talvovo.devotion.data.reader.Verse;
import com.talvovo.devotion.data.settings.AppPrefs;
import com.talvovo.devotion.storage.providers.VersesProvider;
import com.talvovo.devotion.ui.views.EmptyRecyclerView;
import com.talvovo.devotion.ui.views.SearchTopView;
import com.talvovo.devotion.util.BitmapUtils;
import com.talvovo.devotion.util.OrientationUtils;
import com.talvovo.devotion.util.ThemeUtils;

import java.io.File;

public class SearchActivity extends AppCompatActivity implements ThemeUtils.ThemeHost, LoaderManager.LoaderCallbacks<Cursor>, SearchTopView.SearchCallback, SearchResultAdapter.OnVerseClickListener {
    private SearchResultAdapter adapter;
    private ImageView wallpaperView;
    private Handler handler = new Handler();
    private String wallpaperName;
    private SearchTopView searchTopView;
    /**
     * Null means no search has run yet, and onCreate reattaches the loader only when it is
     * non-null; a blank submission stores an empty string instead.
     */
    private String query = null;
    /**
     * The URI that produced the current results, passed to the adapter's loadQueries when loading
     * finishes.
     */
    private Uri uri = null;
    private SearchRecentSuggestions suggestions = null;

    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String text) {
            if (TextUtils.isEmpty(text)) {
                query = "";
            } else {
                query = text;
            }
            // restartLoader drops any previous loader 1 and its results and calls onCreateLoader
            // again with the new query.
            getSupportLoaderManager().restartLoader(1, null, SearchActivity.this);
            searchTopView.clearFocus();
            return true;
        }
    };

    /**
     * Does nothing before initViews has set up the search view. A non-empty extra is shown as a
     * toast and then submitted through a post, so the submission runs after the current setup work
     * on the view's message queue.
     */
    private void handleQueryIntent(Intent intent) {
        if (searchTopView == null) {
            return;
        }
        final String queryText = intent.getStringExtra("query");
        if (!TextUtils.isEmpty(queryText)) {
            Toast.makeText(this, queryText, Toast.LENGTH_SHORT).show();
            searchTopView.post(new Runnable() {
                @Override
                public void run() {
                    searchTopView.submitQuery(queryText);
                }
            });
        }
    }

    private void initViews() {
        wallpaperView = findViewById(R.id.wallpaper);
        EmptyRecyclerView listView = findViewById(android.R.id.list);
        // Large screens get 3 staggered columns, landscape on other screens gets 2; otherwise the
        // list keeps the layout manager it already has.
        if (OrientationUtils.isLargeScreen() || OrientationUtils.isLandscape()) {
            listView.setLayoutManager(new StaggeredGridLayoutManager(OrientationUtils.isLargeScreen() ? 3 : 2, StaggeredGridLayoutManager.VERTICAL));
        }
        listView.setEmptyView(findViewById(android.R.id.empty));
        // The adapter starts with no cursor until the first load finishes.
        adapter = new SearchResultAdapter(null, this);
        int color = AppPrefs.SearchPrefs.getHighlightColor();
        boolean isCaseSensitive = AppPrefs.SearchPrefs.isCaseSensitive();
        adapter.setHighlightColor(color, isCaseSensitive);
        listView.setAdapter(adapter);
        searchTopView = findViewById(R.id.search_top_view);
        searchTopView.setOnQueryTextListener(queryListener);
        searchTopView.setCallback(this);
    }

    @Override
    public void onThemeApplied(final String themeName, final File absoluteFile) {
        this.wallpaperName = themeName;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (absoluteFile == null) {
                    wallpaperView.setImageDrawable(null);
                } else {
                    Resources resources = getResources();
                    Configuration config = resources.getConfiguration();
                    Bitmap originalBitmap = BitmapUtils.decodeSampledBitmap(absoluteFile, config.screenWidthDp, config.screenHeightDp);
                    Bitmap rotatedBitmap = BitmapUtils.rotateBitmap(originalBitmap, BitmapUtils.readExifOrientation(absoluteFile));
                    BitmapDrawable drawable = new BitmapDrawable(resources, rotatedBitmap);
                    wallpaperView.setImageDrawable(drawable);
                }
            }
        });
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only loader 1 is handled. Highlight color and case sensitivity are read again here, so
        // results follow the preferences in force when they load.
        if (loader.getId() == 1) {
            int highlightColor = AppPrefs.SearchPrefs.getHighlightColor();
            boolean isCaseSensitive = AppPrefs.SearchPrefs.isCaseSensitive();
            adapter.setHighlightColor(highlightColor, isCaseSensitive);
            adapter.loadQueries(uri);
            adapter.swapCursor(data);
            // Any non-null cursor, even an empty one, records the query as a recent suggestion.
            if (data != null) {
                suggestions.saveRecentQuery(query, null);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only id 1 is served, and other ids get null.
        if (id != 1) {
            return null;
        }
        String version = AppPrefs.SearchPrefs.getVersion();
        int caseMode = AppPrefs.SearchPrefs.getCaseMode();
        int matchMode = AppPrefs.SearchPrefs.getMatchMode();
        int operator = AppPrefs.SearchPrefs.getOperator();
        String range = AppPrefs.SearchPrefs.getRange();
        // Stored in the field so onLoadFinished and onSaveInstanceState see the same URI that
        // built the cursor.
        uri = VersesProvider.CaseMode.buildSearchUri(query, version, caseMode, matchMode, operator, range);
        return new CursorLoader(this, uri, null, null, null, null);
    }

    @Override
    public void onVerseClick(Verse verse) {
        String bookCode = verse.getBookCode();
        int chapter = verse.getChapter();
        // Verses with a chapter of 0 or less are not opened.
        if (chapter > 0) {
            String version = AppPrefs.SearchPrefs.getVersion();
            WordActivity.launch(this, bookCode, chapter, verse.getVerse(), version, query);
        }
    }

    @Override
    public String getThemeName() {
        return wallpaperName;
    }

    @Override
    public void onBack() {
        onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleQueryIntent(intent);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches both the cursor and the query URI from the adapter once the loader's data is no
        // longer valid.
        adapter.loadQueries(null);
        adapter.swapCursor(null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The fade transition is set after super so it applies to the closing screen.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyThemeNoActionBar(this);
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.search_activity);
        // Recent queries are stored one line each under the provider authority given here.
        suggestions = new SearchRecentSuggestions(this, "com.talvovo.devotion.verses.suggest", android.content.SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        initViews();
        setTitle(R.string.app_name);
        if (savedInstanceState != null) {
            // A recreated screen keeps its last query and takes its results back from the loader,
            // instead of running the intent's query again.
            query = savedInstanceState.getString("query");
            uri = savedInstanceState.getParcelable("uri");
            if (query != null) {
                // initLoader hands back the existing loader and its results when it survived
                // recreation, and only builds a new one otherwise.
                getSupportLoaderManager().initLoader(1, null, this);
            }
        } else {
            handleQueryIntent(getIntent());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Query and URI are saved together so that the restored results and their highlighting
        // stay in step.
        outState.putString("query", query);
        outState.putParcelable("uri", uri);
    }
}
