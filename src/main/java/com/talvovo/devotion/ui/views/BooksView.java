/*
 * Lets the user choose a book and then a chapter from two grids filled from App.getBooks. The
 * chosen book is kept only as its code in bookCode. setBook and refreshBooks check that code
 * against the app's current list and fall back to the first book. onSelected updates the code and
 * points the chapter adapter at that book. The code survives recreation through SavedState, and
 * chapter taps go to whichever listener setChaptersCallback installed.
 */
package com.talvovo.devotion.ui.views;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.adapters.BookAdapter;
import com.talvovo.devotion.adapters.ChapterAdapter;
import com.talvovo.devotion.data.reader.Book;

import java.util.List;

/**
 * The book picker: a grid of the app's books above a grid of the chosen book's chapters. Choosing
 * a book shows its chapters; choosing a chapter goes to the chapters callback.
 */
public class BooksView extends LinearLayout implements BookAdapter.Listener {

    private final RecyclerView booksList;
    private final RecyclerView chaptersList;
    private final BookAdapter bookAdapter;
    private final ChapterAdapter chapterAdapter;
    /**
     * Null until setBook or a selection sets it, and null again when the book list is empty.
     */
    private String bookCode;

    public BooksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.books_view, this, true);

        bookAdapter = new BookAdapter(App.getBooks());
        bookAdapter.setListener(this);
        booksList = findViewById(R.id.books);
        booksList.setLayoutManager(new GridLayoutManager(context, 3));
        booksList.setAdapter(bookAdapter);

        // The chapter adapter starts with no book; onSelected gives it one.
        chapterAdapter = new ChapterAdapter(null);
        chaptersList = findViewById(R.id.chapters);
        chaptersList.setLayoutManager(new GridLayoutManager(context, 6));
        chaptersList.setAdapter(chapterAdapter);
    }

    public void setChaptersCallback(ChapterAdapter.Listener listener) {
        chapterAdapter.setListener(listener);
    }

    /**
     * Selects the book with this code, or the first book when the code is not in the app's list.
     */
    public void setBook(String code) {
        this.bookCode = code;
        refreshBooks();
    }

    /**
     * Shows the app's current book list again and keeps the chosen book if it is still there.
     */
    public void refreshBooks() {
        List<Book> books = App.getBooks();
        bookAdapter.setBooks(books);
        // Example: with books GEN and EXO and bookCode "XYZ", indexOfBook returns a negative
        // index, so bookCode becomes "GEN"; with an empty list it becomes null.
        if (bookCode == null || App.indexOfBook(bookCode) < 0) {
            bookCode = books.isEmpty() ? null : books.get(0).code;
        }
        if (bookCode != null) {
            bookAdapter.selectByCode(bookCode);
        } else {
            // With no book left, the chapter adapter is given null and redrawn, so it no longer
            // holds the previous book.
            chapterAdapter.setBook(null);
            chapterAdapter.notifyDataSetChanged();
        }
        bookAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSelected(int filterIndex, int index) {
        // The position is looked up in the app's full list and filterIndex is not used; a null
        // book leaves the current choice unchanged.
        Book book = App.getBookAt(index);
        if (book != null) {
            bookCode = book.code;
            chapterAdapter.setBook(book.code);
            chapterAdapter.notifyDataSetChanged();
            // Going back to the first chapter keeps a newly chosen book from opening at the old
            // book's scroll offset.
            chaptersList.scrollToPosition(0);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.bookCode = bookCode;
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // Going through setBook checks the saved code against the current list again, so a book
        // that is gone falls back to the first one.
        setBook(savedState.bookCode);
    }

    static class SavedState extends BaseSavedState {
        String bookCode;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            super(in);
            // Values must be read in the same order writeToParcel writes them: the superclass
            // state first, then bookCode.
            bookCode = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(bookCode);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
