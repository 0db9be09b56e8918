/*
 * Shows the cross-references for a selected place in a sheet. In landscape it is a right sheet
 * half the screen wide; otherwise it is a bottom sheet half the screen tall. showCrossRefs stores
 * the book, place, book metas and verses, and shows the dialog only when both lists are non-empty.
 * setupDialog then fetches the place cross-references for the first verse and hands them to a
 * MapRefsView. Picking a reference opens WordActivity at that verse and closes the dialog. In
 * full-screen mode the system bars are hidden on attach, on start, and again whenever their
 * visibility changes on the host view.
 */
package com.talvovo.devotion.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.data.reader.CrossRefVerseRange;
import com.talvovo.devotion.data.reader.Verse;
import com.talvovo.devotion.data.genealogy.Place;
import com.talvovo.devotion.ui.activities.WordActivity;
import com.talvovo.devotion.ui.views.BottomSheetDialog;
import com.talvovo.devotion.ui.views.MapRefsView;
import com.talvovo.devotion.ui.views.MyBottomSheetBehavior;
import com.talvovo.devotion.util.OrientationUtils;
import com.talvovo.devotion.util.ScreenUtils;
import com.talvovo.devotion.util.ThemeUtils;
import com.techisfun.rightsheet.RightSheetBehavior;

import java.util.ArrayList;

public class CrossRefDialog extends androidx.appcompat.app.AppCompatDialogFragment {

	/**
	 * Only the behavior that matches the orientation at setup gets set, so the callback checks
	 * both for null; onDetach clears both.
	 */
	MyBottomSheetBehavior<FrameLayout> bottomSheetBehavior;
	RightSheetBehavior<FrameLayout> rightSheetBehavior;
	/**
	 * Sets whether the dialog shows the system bars, and whether hideSystemUi sets any flags at
	 * all.
	 */
	private boolean fullScreen = false;
	private ArrayList<Verse> verses;
	private BookMeta book;
	private ArrayList<BookMeta> bookMetas;
	private boolean shown;
	private Place selection;
	/**
	 * View from the host window that onAttach registers for visibility changes; onDetach clears
	 * it.
	 */
	private View decorView;
	/**
	 * Re-hides the bars whenever the system changes their visibility. hideSystemUi does nothing
	 * unless fullScreen is true.
	 */
	private View.OnSystemUiVisibilityChangeListener uiVisibilityListener =
			new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					hideSystemUi(decorView);
				}
			};

	/**
	 * The id set here is how both sheet setup methods find this view again to resize it.
	 */
	private MapRefsView createCrossRefView(Context context) {
		MapRefsView crossRefView = new MapRefsView(context);
		crossRefView.setClickable(true);
		crossRefView.setFocusable(true);
		crossRefView.setId(R.id.cross_ref_view);
		crossRefView.setCallback(callback);
		return crossRefView;
	}

	private MapRefsView setupBottomSheet(Dialog dialog) {
		MapRefsView crossRefView = createCrossRefView(dialog.getContext());
		dialog.setContentView(crossRefView);
		var frameLayout = (FrameLayout) dialog.findViewById(R.id.design_bottom_sheet);
		var configuration = getResources().getConfiguration();
		var crossRefFrame = frameLayout.findViewById(R.id.cross_ref_view);
		// Half the screen height in dp, converted to pixels; for example, screenHeightDp 800 gives
		// 400dp.
		crossRefFrame.getLayoutParams().height = ScreenUtils.dpToPx((float) configuration.screenHeightDp / 2f);
		crossRefFrame.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
		bottomSheetBehavior = MyBottomSheetBehavior.from(frameLayout);
		// The sheet opens fully expanded rather than at a peek height.
		bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		return crossRefView;
	}

	private MapRefsView setupSheet(Dialog dialog) {
		// onCreateDialog chooses the dialog class with the same isLandscape test. The sheet looked up here
		// must match that choice, or the container lookup finds nothing.
		if (OrientationUtils.isLandscape()) {
			return setupRightSheet(dialog);
		}
		return setupBottomSheet(dialog);
	}

	private MapRefsView setupRightSheet(Dialog dialog) {
		MapRefsView crossRefView = createCrossRefView(dialog.getContext());
		dialog.setContentView(crossRefView);
		var frameLayout = (FrameLayout) dialog.findViewById(R.id.design_right_sheet);
		var configuration = getResources().getConfiguration();
		var crossRefFrame = frameLayout.findViewById(R.id.cross_ref_view);
		crossRefFrame.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
		// Half the screen width in dp; for example, screenWidthDp 900 gives 450dp.
		crossRefFrame.getLayoutParams().width = ScreenUtils.dpToPx((float) configuration.screenWidthDp / 2f);
		rightSheetBehavior = RightSheetBehavior.from(frameLayout);
		// With a zero peek width and the expanded state, the sheet opens fully and has no partly
		// visible resting width.
		rightSheetBehavior.setPeekWidth(0);
		rightSheetBehavior.setState(RightSheetBehavior.STATE_EXPANDED);
		return crossRefView;
	}

	// Save the dialog arguments
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onCreate.
		outState.putParcelable("mm", book);
		outState.putParcelable("p", selection);
		outState.putParcelableArrayList("bookMetas", bookMetas);
		outState.putParcelableArrayList("verses", verses);
		outState.putBoolean("fs", fullScreen);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (OrientationUtils.isLandscape()) {
			var dialog = new com.techisfun.rightsheet.RightSheetDialog(getContext());
			// The system bars are visible only when full-screen mode is off.
			dialog.setSystemBarsVisible(!fullScreen);
			return dialog;
		} else {
			var themeResId = (ThemeUtils.isDarkTheme()) ? R.style.BottomSheet_Dark : R.style.BottomSheet_Light;
			var dialog = new BottomSheetDialog(getContext(), themeResId);
			dialog.setSystemBarsVisible(!fullScreen);
			return dialog;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// getDialog() or its window can be null. The dialog has its own window, separate from the
		// host's handled in onAttach, so its bars are hidden here as well.
		if (getDialog() != null &&
				getDialog().getWindow() != null) {
			// Forcefully hide the system bars
			var window = getDialog().getWindow();
			var focusedView = window.getCurrentFocus() != null ? window.getCurrentFocus() : window.getDecorView();
			hideSystemUi(focusedView);
		}
	}

	@Override
	public void setupDialog(Dialog dialog, int style) {
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		var crossRefView = setupSheet(dialog);

		// The DAO is scoped to the stored book.
		var dao = App.getAnalytics().personPlaceDao(book);

		// Only the first verse's global id is used as the source. showCrossRefs requires a
		// non-empty verses list, and selection is dereferenced here, so it must be non-null.
		var sourceID = verses.get(0).globalId();
		var crossRefs = dao.getPlaceCrossRefs(bookMetas, sourceID, selection.placeId);

		crossRefView.showRefs(bookMetas, crossRefs);
	}

	/**
	 * Does nothing for a null view or when fullScreen is false. Otherwise the flags depend on the
	 * API level: KitKat and later use sticky immersive mode; API 17 and 18 use the same layout and
	 * hide flags without immersive; older versions only hide navigation.
	 */
	public void hideSystemUi(View focusedView) {
		// Hides the system bars
		if (focusedView != null) {
			// Set the IMMERSIVE flag.
			// Set the content to appear under the system bars so that the content
			// doesn't resize when the system bars hide and show.
			if (fullScreen) {

				int flags;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
					flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN;
				} else {
					flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				}

				focusedView.setSystemUiVisibility(flags);

			}
		}
	}

	public void showCrossRefs(androidx.fragment.app.FragmentManager manager, boolean fullScreen,
							  BookMeta book, Place selection,
							  ArrayList<BookMeta> bookMetas,
							  ArrayList<Verse> verses) {
		// Ignored while already shown, or when either list is null or empty; book and selection
		// are not checked.
		if (!shown && bookMetas != null && bookMetas.size() > 0 &&
				verses != null && verses.size() > 0) {
			shown = true;
			this.fullScreen = fullScreen;
			this.book = book;
			this.selection = selection;
			this.bookMetas = bookMetas;
			this.verses = verses;
			this.fullScreen = fullScreen;
			show(manager, getTag());
		}
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		if (getActivity() != null) {
			// Hides the system ui
			var window = getActivity().getWindow();
			// The host window's focused or decor view is captured at attach time. It receives the
			// visibility listener, which onDetach later removes.
			decorView = window.getCurrentFocus() != null ? window.getCurrentFocus() : window.getDecorView();
			// Registered here and removed in onDetach, so the host view stops calling back into
			// the fragment once it has left.
			decorView.setOnSystemUiVisibilityChangeListener(uiVisibilityListener);
			hideSystemUi(decorView);
		}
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
			book = savedInstanceState.getParcelable("mm");
			selection = savedInstanceState.getParcelable("p");
			bookMetas = savedInstanceState.getParcelableArrayList("bookMetas");
			verses = savedInstanceState.getParcelableArrayList("verses");
			// Each key read here matches a key written in onSaveInstanceState.
			fullScreen = savedInstanceState.getBoolean("fs");
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		bottomSheetBehavior = null;
		rightSheetBehavior = null;
		// Removes the listener that onAttach set on the host view.
		decorView.setOnSystemUiVisibilityChangeListener(null);
		decorView = null;
	}

	/**
	 * Handles the MapRefsView callbacks: list touches go to the sheet behavior, and reference
	 * picks open the reader.
	 */
	MapRefsView.MapRefListener callback = new MapRefsView.MapRefListener() {

		@Override
		public boolean onListTouched(View view) {
			// The touched list becomes the nested scrolling child of whichever behavior exists.
			// Returning false leaves the touch to the list.
			if (bottomSheetBehavior != null) {
				bottomSheetBehavior.setNestedScrollingChildRef(view);
			}
			if (rightSheetBehavior != null) {
				rightSheetBehavior.setNestedScrollingChildRef(view);
			}
			return false;
		}

		@Override
		public void onRefSelected(BookMeta bookMeta, CrossRefVerseRange versesRange) {
			// Cross Ref clicked
			WordActivity.open(getContext(), versesRange.getBookCode(), versesRange.getChapter(), versesRange.getVerse(), bookMeta.key);
			dismiss();
		}
	};
}
