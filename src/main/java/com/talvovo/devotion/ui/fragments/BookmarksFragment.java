/*
 * Shows the user's bookmarks in a refreshable list and runs their load, delete and remote sync
 * work. Each resume starts LoadBookmarksTask, which turns the refresh spinner on before the query,
 * hands the rows to the adapter and then turns the spinner off. Pulling to refresh syncs at once
 * when a network is up and App.hasSelection() is true. Otherwise it sets pendingSync and asks the
 * host activity through onStateChanged, and the sync runs once onSignInSucceeded arrives. The
 * refresh layout and adapter exist only between onCreateView and onDestroyView, and the host
 * listener only between onAttach and onDetach, so each use of them checks for null.
 */
package com.talvovo.devotion.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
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
import com.talvovo.devotion.auth.SignInCallback;
import com.talvovo.devotion.data.reader.Bookmark;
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

public final class BookmarksFragment extends Fragment implements SignInCallback, BookmarkAdapter.Listener {
	/**
	 * Host activity as SignInCallback; non-null only while attached, which is exactly what
	 * isActive reports.
	 */
	private SignInCallback listener;
	private SwipeRefreshLayout refreshLayout;
	private BookmarkAdapter adapter;
	/**
	 * Set when a refresh was asked for before a selection existed; cleared and consumed by the
	 * next onSignInSucceeded.
	 */
	private boolean pendingSync;

	public BookmarksFragment() {
	}

	public static BookmarksFragment newInstance() {
		return new BookmarksFragment();
	}

	/**
	 * Does nothing once the view is destroyed, since a background task may finish after adapter
	 * has been set to null.
	 */
	private void setBookmarks(List<BookmarkUser> bookmarks) {
		if (adapter != null) {
			adapter.setBookmarks(bookmarks);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The sign-in callbacks double as spinner control: pending turns it on, while started, error
	 * and signed-out all turn it off.
	 */
	@Override
	public void onSignInPending() {
		if (refreshLayout != null)
			refreshLayout.setRefreshing(true);
	}


	@Override
	public void onSignInSucceeded() {
		// Success only syncs if a pull-to-refresh was waiting on it; a sign-in started elsewhere
		// leaves the list untouched.
		if (pendingSync) {
			pendingSync = false;
			syncBookmarks();
		}
	}

	@Override
	public void onSignInStarted() {
		if (refreshLayout != null)
			refreshLayout.setRefreshing(false);
	}

	@Override
	public void onSignInError() {
		onSignInStarted();
	}

	@Override
	public Boolean isActive() {
		return listener != null;
	}

	@Override
	public void onStateChanged() {
		if (listener != null) {
			listener.onStateChanged();
		}
	}

	@Override
	public void onSignedOut() {
		onSignInStarted();
	}

	@Override
	public void onResume() {
		super.onResume();
		new LoadBookmarksTask(this).execute();
	}

	/**
	 * The callback either reloads the list, whose onPostExecute then stops the spinner, or stops
	 * the spinner directly when nothing changed.
	 */
	void syncBookmarks() {
		BookmarkDao bookmarkDao = App.getAnalytics().bookmarkDao();
		bookmarkDao.syncRemote(new BookmarkDao.SyncCallback() {
			@Override
			public void onComplete(boolean updated) {
				// Reloads only when the remote sync reports that local data changed; otherwise the
				// spinner stops here.
				if (updated) {// refresh local books
					new LoadBookmarksTask(BookmarksFragment.this).execute();
				} else {
					onSignInStarted();
				}
			}
		});
	}

	@Override
	public void onItemClicked(int position, Bookmark bookmark) {
		String bookCode = bookmark.getBookCode();
		// A chapter of 0 or below has no reader target, so the click does nothing.
		if ((bookmark.getChapter()) > 0) {
			WordActivity.open(getContext(), bookCode, bookmark.getChapter(), bookmark.getVerse(), bookmark.versionKey);
		}
	}

	@Override
	public void onDeleteClicked(int position, Bookmark bookmark) {
		// Deletion starts only after the user confirms; the task receives the adapter as it is at
		// confirm time, which is null if the view is gone by then.
		DialogUtils.showMessageResWithListener(getActivity(), R.string.msg_delete_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new DeleteBookmarkTask(adapter, bookmark).execute();
			}
		});
	}

	@Override
	public void onShareClicked(int position, Bookmark bookmark) {
		// The data goes to the clipboard under the title only when the title is non-blank; the
		// share sheet opens either way.
		if (!StringUtil.isBlank(bookmark.getTitle())) {
			ClipboardUtils.copyToClipboard(bookmark.getTitle(), bookmark.getData());
		}
		ShareUtils.shareText(getContext(), getContext().getString(R.string.action_share), null, bookmark.getData());
	}


	/**
	 * Deletes one bookmark off the main thread and then removes it from the adapter. The adapter
	 * is held weakly so a pending task does not keep a destroyed view's adapter alive.
	 */
	private static class DeleteBookmarkTask extends AsyncTask<Void, Void, Boolean> {
		private final WeakReference<BookmarkAdapter> adapterRef;
		private final Bookmark bookmark;

		DeleteBookmarkTask(BookmarkAdapter adapter, Bookmark bookmark) {
			adapterRef = new WeakReference<>(adapter);
			this.bookmark = bookmark;
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			boolean success;
			BookmarkDao bookmarkDao = App.getAnalytics().bookmarkDao();
			// A BookmarkUser is first marked deleted and written back; a successful write lets the
			// DAO drop the user row, otherwise it is marked synced. The result comes from
			// localRemoved(), not from the DAO calls.
			if (bookmark instanceof BookmarkUser) {
				BookmarkUser bookmarkUser = (BookmarkUser) bookmark;
				bookmarkUser.deleteDirty();
				boolean updated = bookmarkDao.updateBookmark(bookmarkUser);
				if (updated) {
					bookmarkDao.deleteUser(bookmarkUser);
				} else {
					bookmarkUser.synced();
				}
				success = bookmarkUser.localRemoved();
			} else {
				// Any other bookmark type goes through a plain DAO delete whose result is used
				// directly.
				success = bookmarkDao.deleteBookmark(bookmark);
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The list is redrawn only when deletion succeeded and removeBookmark reports the item
			// was present.
			if (result && adapterRef.get() != null) {
				if (adapterRef.get().removeBookmark(bookmark)) {
					adapterRef.get().notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Loads the user's bookmarks off the main thread. doInBackground always returns true, so the
	 * post step runs whenever the fragment is still reachable.
	 */
	private static class LoadBookmarksTask extends AsyncTask<Void, Void, Boolean> {
		private final WeakReference<BookmarksFragment> fragmentRef;
		private List<BookmarkUser> bookmarks;

		LoadBookmarksTask(BookmarksFragment bookmarksFragment) {
			fragmentRef = new WeakReference<>(bookmarksFragment);
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			BookmarkDao bookmarkDao = App.getAnalytics().bookmarkDao();
			bookmarks = bookmarkDao.findUserBookmarks();
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result && fragmentRef.get() != null) {
				// Turning the spinner off here ends both a load on resume and a reload triggered
				// by a sync.
				fragmentRef.get().setBookmarks(bookmarks);
				//override pending sign in progress
				fragmentRef.get().onSignInStarted();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (fragmentRef.get() != null) {
				fragmentRef.get().onSignInPending();
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast throws ClassCastException if the host activity does not implement
		// SignInCallback.
		listener = (SignInCallback) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bookmarks_fragment, container, false);
		adapter = new BookmarkAdapter(this);

		refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// With no network the spinner is stopped at once and no sync is queued.
				if (NetworkUtils.isNetworkAvailable()) {
					if (App.hasSelection()) {
						syncBookmarks();
					} else {
						pendingSync = true;
						onStateChanged();
					}
				} else
					refreshLayout.setRefreshing(false);
			}
		});

		EmptyRecyclerView list = refreshLayout.findViewById(android.R.id.list);
		TextView empty = view.findViewById(android.R.id.empty);
		// Large screens get 3 columns and other landscape screens 2; a normal screen in portrait
		// keeps the layout manager the list already has.
		if (OrientationUtils.isLargeScreen() || OrientationUtils.isLandscape()) {
			int columns = 2;
			if (OrientationUtils.isLargeScreen())
				columns = 3;
			list.setLayoutManager(new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL));
		}
		list.setEmptyView(empty);
		list.setAdapter(adapter);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		refreshLayout = null;
		adapter = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

}
