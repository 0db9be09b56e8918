/*
 * Shows a bottom sheet with two tabs: a book-and-chapter picker and a drag-to-reorder list of the
 * available Bible versions. showForBook stores the book code and shows the dialog. setupDialog
 * then sizes the sheet and its lists from computeSheetHeight, routes list touches to the sheet
 * behavior, and builds the version list. Reordering versions stores the new order, replaces the
 * app-wide book set and notifies the host. Tapping a chapter forwards the choice to the host and
 * closes the sheet. The host activity must implement BookSettingsListener, because onAttach casts
 * the context to it.
 */
package com.talvovo.devotion.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.adapters.ChapterAdapter;
import com.talvovo.devotion.adapters.VersionsDragAdapter;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.data.settings.AppPrefs.BookOrderPrefs;
import com.talvovo.devotion.ui.views.BooksView;
import com.talvovo.devotion.ui.views.BottomSheetDialog;
import com.talvovo.devotion.ui.views.MyBottomSheetBehavior;
import com.talvovo.devotion.ui.views.MyDragListView;
import com.talvovo.devotion.util.ScreenUtils;
import com.talvovo.devotion.util.ThemeUtils;
import com.woxthebox.draglistview.DragListView;
import com.woxthebox.draglistview.DragItem;

import java.util.ArrayList;
import java.util.List;

public class BookSettingsSheet extends AppCompatDialogFragment implements ChapterAdapter.Listener {

	/**
	 * Set from the host context in onAttach and cleared in onDetach, so each call through it first
	 * checks for null.
	 */
	private BookSettingsListener listener;

	private MyBottomSheetBehavior<FrameLayout> sheetBehavior;

	/**
	 * Book opened in the picker. showForBook sets it before show(), and onCreate restores it after
	 * recreation, so setupDialog can read it in either case.
	 */
	private String bookCode;

	// Whether the bottom sheet is currently shown
	private boolean shown;

	// Hands the touched list to the sheet behavior so it scrolls inside the sheet
	RecyclerView.OnItemTouchListener sheetScrollListener = new RecyclerView.OnItemTouchListener() {
		// Returns false so the list still handles the touch itself; the only effect is to make the
		// touched list the behavior's nested scrolling child.
		@Override
		public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
			sheetBehavior.setNestedScrollingChildRef(view);
			return false;
		}

		@Override
		public void onTouchEvent(RecyclerView rv, MotionEvent e) {

		}

		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

		}
	};

	/**
	 * Takes the status bar, the action bar, a 16dp margin, a 64dp toolbar allowance and a 48dp
	 * allowance off the screen height. A status bar height of zero or less falls back to 32dp.
	 * With no activity or no action bar, navHeight also becomes 64dp, so 64dp is subtracted twice.
	 * Example at 2.5x density, so 16, 32, 64 and 48dp are 40, 80, 160 and 120px: screen 2000,
	 * status 60, action bar 140 gives 2000-60-140-40-160-120 = 1480px.
	 */
	private int computeSheetHeight() {
		var height = ScreenUtils.getScreenHeight();
		var margin = ScreenUtils.dpToPx(16);
		var statusHeight = ScreenUtils.getStatusBarHeight();
		var navHeight = 0;
		if (statusHeight <= 0) {
			statusHeight = ScreenUtils.dpToPx(32);
		}
		var toolbarHeight = ScreenUtils.dpToPx(64);
		if (getActivity() != null) {
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			if (actionBar != null) {
				navHeight = actionBar.getHeight();
			} else {
				navHeight = toolbarHeight;
			}
		} else {
			navHeight = toolbarHeight;
		}
		var fabHeight = ScreenUtils.dpToPx(48);
		return height - statusHeight - navHeight - margin - toolbarHeight - fabHeight;
	}

	/**
	 * Called with the same list given to the drag adapter. The metas are stored in that list's
	 * order before the app-wide books are replaced from BookMeta.getDefaultBooks(), and the
	 * listener is told last.
	 */
	private void saveVersionOrder(List<Pair<Long, BookMeta>> versions) {
		// Save book order
		var metas = new ArrayList<BookMeta>(versions.size());
		for (var version : versions) {
			metas.add(version.second);
		}
		BookOrderPrefs.setBookOrder(metas);

		// Update books
		App.setBooks(BookMeta.getDefaultBooks());
		if (listener != null) {
			listener.onBooksChanged();
		}
	}


    // Save the selected book code
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		// The key "bc" must match the one read back in onCreate.
		outState.putString("bc", bookCode);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // setupDialog later looks up the design_bottom_sheet frame inside this dialog, so the
        // dialog class and that lookup go together.
        var themeResId = (ThemeUtils.isDarkTheme()) ? R.style.BottomSheet_Dark : R.style.BottomSheet_Light;
        return new BottomSheetDialog(getContext(), themeResId);
    }

	@Override
	public void setupDialog(Dialog dialog, int style) {
		// A window feature must be requested before setContentView, so these two calls cannot swap
		// places.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.books_settings_sheet);

		var sheetHeight = computeSheetHeight();

		var frameLayout = (FrameLayout) dialog.findViewById(R.id.design_bottom_sheet);

		sheetBehavior = MyBottomSheetBehavior.from(frameLayout);
		// The peek height equals the computed height, so the sheet opens at the same height given
		// to the lists below.
		sheetBehavior.setPeekHeight(sheetHeight);

		var booksView = (BooksView) frameLayout.findViewById(R.id.books_view);
		// bookCode comes from showForBook or from the saved state restored in onCreate.
		booksView.setBook(bookCode);

		booksView.setChaptersCallback(this);
		var rvBooks = (RecyclerView) booksView.findViewById(R.id.books);
		rvBooks.addOnItemTouchListener(sheetScrollListener);
		var params = (LinearLayout.LayoutParams) rvBooks.getLayoutParams();
		// Weight is cleared so the fixed height takes effect instead of a weighted share of the
		// LinearLayout; the chapters list below gets the same treatment.
		params.weight = 0F;
		params.height = sheetHeight;

		var rvChapters = (RecyclerView) booksView.findViewById(R.id.chapters);
		rvChapters.addOnItemTouchListener(sheetScrollListener);
		params = (LinearLayout.LayoutParams) rvChapters.getLayoutParams();
		params.weight = 0F;
		params.height = sheetHeight;

		// Set up versions
		var metas = BookMeta.getBibles(true);
		// Only available versions are listed, but each pair keeps its index in getBibles(true) as
		// its id, so ids stay unique when entries are skipped. Example: A available, B not, C
		// available gives pairs (0,A) and (2,C).
		var versions = new ArrayList<Pair<Long, BookMeta>>();

		for (var i = 0; i < metas.size(); i++) {
			var meta = metas.get(i);
			if (meta.available()) {
				versions.add(new Pair<Long, BookMeta>((long) i, meta));
			}
		}

		var versionsLayout = frameLayout.findViewById(R.id.versions_layout);
		final var listView = (MyDragListView) versionsLayout.findViewById(R.id.versions_view);
		listView.setMaxHeight(sheetHeight);
		listView.getRecyclerView().setVerticalScrollBarEnabled(true);
		listView.setLayoutManager(new LinearLayoutManager(getActivity()));
		var adapter = new VersionsDragAdapter(versions, R.layout.version_item, R.id.item_layout);
		// A version change reported by the adapter also saves the current order, the same way a
		// finished drag does.
		adapter.setVersionChangeListener(() -> saveVersionOrder(versions));

		// The true flag tells DragListView that all items have a fixed size.
		listView.setAdapter(adapter, true);
		listView.setCanDragHorizontally(false);
		listView.setCustomDragItem(new VersionDragItem(getActivity(), R.layout.version_item));
		listView.setDragListListener(new DragListView.DragListListenerAdapter() {

			@Override
			public void onItemDragEnded(int startPosition, int endPosition) {
				// A drop at the starting position writes nothing; only a real move saves the
				// order.
				if (startPosition != endPosition) {
					saveVersionOrder(versions);
				}
			}

			@Override
			public void onItemDragStarted(int position) {

			}
		});

		var tabLayout = (TabLayout) frameLayout.findViewById(R.id.tab_layout);
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			private void setTabPanels(int booksVisibility, int versionsVisibility) {
				booksView.setVisibility(booksVisibility);
				versionsLayout.setVisibility(versionsVisibility);
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Tab 0 refreshes the books before showing them, so a reorder made on the versions
				// tab is visible. Tab 1 only swaps the panels, and any other position does
				// nothing.
				var position = tab.getPosition();
				switch (position) {
					case 0 -> {
						booksView.refreshBooks();
						setTabPanels(View.VISIBLE, View.GONE);
					}
					case 1 -> {
						setTabPanels(View.GONE, View.VISIBLE);
					}
				}
			}
		});
	}

    public interface BookSettingsListener {
		/**
		 * Called when the user selects a specific chapter in the chapter grid.
		 */
		void onChapterSelected(String bookCode, int chapter);

		/**
		 * Called when the user changes the version order.
		 */
		void onBooksChanged();
    }

    public void showForBook(FragmentManager manager, String bookCode) {
        // The flag stops a second show while the sheet is already up, for example after a double
        // tap; onDismiss clears it.
        if (!shown) {
            shown = true;
            this.bookCode = bookCode;
            show(manager, getTag());
        }
    }

	/**
	 * Callback when the user selects a chapter in the chapter grid.
	 */
	@Override
	public void onChapterClicked(String bookCode, int chapter) {
		// The host gets the chapter before the sheet is dismissed.
		if (listener != null) {
			listener.onChapterSelected(bookCode, chapter);
		}
		// Close the bottom sheet
		dismiss();
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// Throws ClassCastException if the host does not implement BookSettingsListener.
		listener = (BookSettingsListener) context;
	}

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        shown = false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restore value of members from saved state
			bookCode = savedInstanceState.getString("bc");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Drop the listener to eliminate a potential memory leak
		listener = null;
	}

    /**
     * Builds the floating view shown during a drag: it copies the dragged row's text and paints
     * its item layout gray.
     */
    private static class VersionDragItem extends DragItem {

        VersionDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(@NonNull View itemView, @NonNull View dragView) {
            var itemText = (TextView) itemView.findViewById(R.id.text);
            var dragText = (TextView) dragView.findViewById(R.id.text);
            var text = itemText.getText();
            dragText.setText(text);
            dragView.findViewById(R.id.item_layout).setBackgroundColor(Color.GRAY);
        }
    }

}
