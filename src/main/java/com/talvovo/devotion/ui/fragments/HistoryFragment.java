/*
 * Lists the auto bookmarks in a RecyclerView. LoadBookmarksTask reloads them from the bookmark DAO
 * on every resume. Pull-to-refresh runs a remote sync only when the network is available and
 * App.hasSelection() is true, then reloads on success. Item callbacks open the chapter, delete
 * after a confirm dialog through DeleteBookmarkTask, or share the text. Both tasks hold weak
 * references, and results that arrive after the view is destroyed are dropped.
 */
package com.talvovo.devotion.ui.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.adapters.BookmarkAdapter;
import com.talvovo.devotion.data.reader.Bookmark;
import com.talvovo.devotion.data.reader.BookmarkAuto;
import com.talvovo.devotion.data.reader.BookmarkUser;
import com.talvovo.devotion.database.BookmarkDao;
import com.talvovo.devotion.ui.activities.WordActivity;
import com.talvovo.devotion.ui.views.EmptyRecyclerView;
import com.talvovo.devotion.util.ClipboardUtils;
import com.talvovo.devotion.util.DialogUtils;
import com.talvovo.devotion.util.NetworkUtils;
import com.talvovo.devotion.util.OrientationUtils;
import com.talvovo.devotion.util.ShareUtils;

import org.jsoup.internal.StringUtil;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * A fragment representing a list of Items.
 */
public final class HistoryFragment extends Fragment implements BookmarkAdapter.Listener {

    /**
     * Null after onDestroyView. Callbacks that arrive later skip their update instead of touching a dead
     * adapter.
     */
    private BookmarkAdapter adapter;

    /**
     * Plain factory with no arguments; the fragment needs no state at creation.
     */
    @SuppressWarnings("unused")
    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    /**
     * Replaces the adapter's whole list and redraws every row.
     */
    private void setAutoBookmarks(List<BookmarkAuto> bookmarks) {
        if (adapter != null) {
            adapter.setBookmarks(bookmarks);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Load the auto bookmarks in a background thread
     */
    @Override
    public void onResume() {
        // Reloads on every resume, so changes made elsewhere show up when the user returns.
        super.onResume();

        // Load bookmark chapters
        new LoadBookmarksTask(this).execute();
    }

    /**
     * *
     * Lookup the Verse
     */
    @Override
    public void onItemClicked(int position, Bookmark bookmark) {
        var bookCode = bookmark.getBookCode();
        // The chapter opens only when App knows the book code (index 0 or more) and the chapter is
        // positive; any other click is ignored.
        var index = App.indexOfBook(bookCode);
        var chapter = bookmark.getChapter();
        if (index >= 0 && chapter > 0) {
            // Open the chapter
            WordActivity.open(getContext(), bookCode, chapter);
        }
    }

    /**
     * Delete the bookmark
     */
    @Override
    public void onDeleteClicked(int position, Bookmark bookmark) {
        // Deletion runs only after the user confirms. The task receives the adapter that exists at
        // the moment of confirmation.
        DialogUtils.showMessageResWithListener(getActivity(), R.string.msg_delete_confirm, (dialog, which) -> new DeleteBookmarkTask(adapter, bookmark).execute());
    }

    /**
     * Share the bookmark text
     */
    @Override
    public void onShareClicked(int position, Bookmark bookmark) {
        // The title and data go to the clipboard only when the title is not blank; the share sheet
        // always gets the data.
        if (!StringUtil.isBlank(bookmark.getTitle())) {
            ClipboardUtils.copyToClipboard(bookmark.getTitle(), bookmark.getData());
        }
        ShareUtils.shareText(getContext(), getContext().getString(R.string.action_share), null, bookmark.getData());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        var view = inflater.inflate(R.layout.history_fragment, container, false);

        // Build the adapter
        adapter = new BookmarkAdapter(this);

        // Set up auto-refresh
        final var swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Kick off a server sync
                if (NetworkUtils.isNetworkAvailable() && App.hasSelection()) {
                    // The spinner is turned off on both the success and failure paths, but the
                    // list reloads only after a successful sync.
                    App.getAnalytics().bookmarkDao().syncRemote(new BookmarkDao.SyncCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            swipeRefresh.setRefreshing(false);
                            if (success) {
                                // Reload the bookmarks
                                new LoadBookmarksTask(HistoryFragment.this).execute();
                            }
                        }
                    });
                } else {
                    // Turn off the spinner
                    swipeRefresh.setRefreshing(false);
                }
            }
        });

        final var recyclerView = (EmptyRecyclerView) swipeRefresh.findViewById(android.R.id.list);

        var emptyView = (TextView) view.findViewById(android.R.id.empty);

        // Provide a layout manager for the recyclerview
        if (OrientationUtils.isLargeScreen() || OrientationUtils.isLandscape()) {
            // Large screens use three staggered columns and landscape uses two; otherwise no
            // layout manager is set in this method.
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(
                    (OrientationUtils.isLargeScreen() ? 3 : 2),
                    StaggeredGridLayoutManager.VERTICAL)
            );
        }

        // Set the empty view
        recyclerView.setEmptyView(emptyView);

        // Attach the adapter to the recyclerview to populate items
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drop the adapter to reduce memory
        adapter = null;
    }

    /**
     * *
     * AsyncTask for deleting a bookmark
     */
    private static class DeleteBookmarkTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Held weakly so a pending delete does not keep the adapter alive once the view is gone.
         */
        private final WeakReference<BookmarkAdapter> adapterRef;

        private final Bookmark bookmark;

        DeleteBookmarkTask(BookmarkAdapter adapter, Bookmark bookmark) {
            this.adapterRef = new WeakReference<>(adapter);
            this.bookmark = bookmark;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            var dao = App.getAnalytics().bookmarkDao();
            // A user bookmark is first marked deleted so the change can sync. It is removed
            // locally only if updateBookmark succeeds; otherwise it is marked synced. The result
            // is localRemoved(). Any other bookmark is deleted at once through the DAO.
            if (bookmark instanceof BookmarkUser) {
                // Delete to be synced
                var bookmarkUser = (BookmarkUser) bookmark;
                bookmarkUser.deleteDirty();

                // Delete the bookmark
                if (dao.updateBookmark(bookmarkUser)) {
                    dao.deleteUser(bookmarkUser);
                } else {
                    // Mark the bookmark as synced regardless
                    bookmarkUser.synced();
                }

                return bookmarkUser.localRemoved();
            } else {
                // Delete immediately
                return dao.deleteBookmark(bookmark);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The list changes only after a successful delete, while the adapter still exists, and
            // only if it actually held the bookmark.
            if (result) {
                var adapter = adapterRef.get();
                if (adapter != null && adapter.removeBookmark(bookmark)) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * *
     * Wrapper class for loading bookmarks
     */
    private static class LoadBookmarksTask extends AsyncTask<Void, Void, Boolean> {

        private final WeakReference<HistoryFragment> fragmentRef;

        /**
         * Written in doInBackground and read in onPostExecute on the main thread.
         */
        private List<BookmarkAuto> bookmarks;

        LoadBookmarksTask(HistoryFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Get all chapter tracking
            bookmarks = App.getAnalytics().bookmarkDao().findAllAutoBookmarks();

            // Always true, so onPostExecute applies the loaded list whenever the fragment is still
            // alive.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                var fragment = fragmentRef.get();
                if (fragment != null) {
                    fragment.setAutoBookmarks(bookmarks);
                }
            }
        }
    }
}
