/*
 * Shows a top sheet holding a FindTopView. A submitted query goes to the host's BookSelectListener
 * together with the stored book, and the sheet then closes; back only closes it. showForBook
 * stores the book and shows the sheet once until it is dismissed. The host must implement
 * BookSelectListener, because onAttach casts the context to it.
 */
package com.talvovo.devotion.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import com.talvovo.devotion.R;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.ui.views.FindTopView;
import com.techisfun.topsheet.TopSheetBehavior;

public class TopBookSheet extends AppCompatDialogFragment {

	/**
	 * Receives the query entered for a book.
	 */
	public interface BookSelectListener {
		/**
		 * query receives the raw query text entered in the view.
		 */
		void onBookSelected(BookMeta oldBook, String query);
	}

	private BookMeta book;

	private TopBookSheet.BookSelectListener listener;

	private TopSheetBehavior<FrameLayout> sheetBehavior;

	// Whether the sheet is currently shown
	private boolean shown;

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Uses the fragment's own theme, so the sheet's look follows whatever style the fragment
		// sets.
		return new com.techisfun.topsheet.TopSheetDialog(getContext(), getTheme());
	}

	@Override
	public void setupDialog(Dialog dialog, int style) {
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		var view = new FindTopView(getContext());
		dialog.setContentView(view);
		view.setCallback(new FindTopView.FindTopListener() {
			@Override
			public void onBack() {
				dismiss();
			}

			@Override
			public void onQuery(String query) {
				if (listener != null) {
					listener.onBookSelected(book, query);
				}
				// The listener gets the query before the sheet is dismissed.
				onBack();
			}
		});
		var frameLayout = (FrameLayout) dialog.findViewById(R.id.design_top_sheet);

		sheetBehavior = TopSheetBehavior.from(frameLayout);

		// With a zero peek height and the expanded state, the sheet opens fully and has no partly
		// visible resting height.
		sheetBehavior.setPeekHeight(0);
		sheetBehavior.setState(TopSheetBehavior.STATE_EXPANDED);
	}

	public void showForBook(FragmentManager manager, BookMeta book) {
		// The flag blocks repeated shows until onDismiss clears it.
		if (!shown) {
			shown = true;
			this.book = book;
			show(manager, getTag());
		}
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// Throws ClassCastException if the host does not implement BookSelectListener.
		listener = (TopBookSheet.BookSelectListener) context;
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialog) {
		super.onDismiss(dialog);
		shown = false;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		sheetBehavior = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Drop the listener to eliminate a potential memory leak
		listener = null;
	}

}
