/*
 * Shows the book and chapter picker and opens the reader for a chosen chapter. Whenever the page
 * becomes visible or resumes, the default book list is stored in App and the view is told to
 * refresh, but only while the view exists. The view's own state is saved under the
 * "booksViewState" key and handed back in onActivityCreated, and chapter clicks arrive through
 * ChapterAdapter.Listener.
 */
package com.talvovo.devotion.ui.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.adapters.ChapterAdapter;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.ui.activities.WordActivity;
import com.talvovo.devotion.ui.views.BooksView;

import timber.log.Timber;

public final class BooksFragment extends Fragment implements ChapterAdapter.Listener {

    /**
     * Inflated root view; null before onCreateView and after onDestroyView.
     */
    BooksView booksView;

    public BooksFragment() {
    }

    public static BooksFragment newInstance() {
        return new BooksFragment();
    }

    private void loadBooks() {
        if (booksView != null) {
            // Resets the app-wide book list to the defaults each time, before the view refreshes.
            App.setBooks(BookMeta.getDefaultBooks());
            booksView.refreshBooks();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if ( isVisibleToUser ){
            loadBooks();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadBooks();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (booksView != null) {
            // Stored under the same key that onActivityCreated reads back.
            outState.putParcelable("booksViewState", booksView.onSaveInstanceState());
        } else Timber.e("Failed to save state of bookVew in BooksFragment");
    }

    @Override
    public void onChapterClicked(String bookCode, int chapterNumber) {
        WordActivity.open(getContext(), bookCode, chapterNumber);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            Parcelable bookViewState = savedInstanceState.getParcelable("booksViewState");
            if (bookViewState != null) {
                // onActivityCreated runs after onCreateView, so booksView is already set here.
                booksView.onRestoreInstanceState(bookViewState);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        booksView = ( BooksView ) inflater.inflate(R.layout.books_fragment, container, false);
        booksView.setChaptersCallback(this);
        return booksView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        booksView = null;
    }

}
