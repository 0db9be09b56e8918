/*
 * Shows cross references for a verse in a sheet dialog that slides in from the right in landscape
 * and from the bottom otherwise, and opens a chosen reference in WordActivity. Callers pass the
 * data through showSheet, which stores it in fields before calling show. The framework then calls
 * onCreateDialog to pick the dialog class by orientation, and setupDialog to fill it: cross
 * references are loaded from each entry in crossRefMetas, merged, and their verses loaded. When
 * fullScreen is set, the system bars are hidden on the activity window (in onAttach and on every
 * visibility change) and on the dialog window (in onStart).
 */
package com.talvovo.devotion.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.data.reader.CrossRefVerseRange;
import com.talvovo.devotion.data.reader.CrossRefs;
import com.talvovo.devotion.data.reader.Verse;
import com.talvovo.devotion.ui.activities.WordActivity;
import com.talvovo.devotion.ui.views.BottomSheetDialog;
import com.talvovo.devotion.ui.views.CrossRefsView;
import com.talvovo.devotion.ui.views.MyBottomSheetBehavior;
import com.talvovo.devotion.util.OrientationUtils;
import com.talvovo.devotion.util.ScreenUtils;
import com.talvovo.devotion.util.ThemeUtils;
import com.techisfun.rightsheet.RightSheetBehavior;
import com.techisfun.rightsheet.RightSheetDialog;

import java.util.ArrayList;

public class CrossRefMetaSheetFragment extends AppCompatDialogFragment {

    /**
     * When true, applySystemUi hides the status and navigation bars and onCreateDialog asks the
     * dialog to hide its bars; the default false leaves them visible.
     */
    private boolean fullScreen = false;
    /**
     * Set in showSheet and cleared in onDismiss, so repeated showSheet calls while the sheet is up
     * are ignored; it is not saved, so it starts false after a restore.
     */
    private boolean shown;
    /**
     * Focused view, or decor view, of the host activity's window, captured in onAttach;
     * systemUiListener reapplies the flags to it, and onDetach unregisters the listener and clears
     * it.
     */
    private View systemUiView;
    /**
     * These four values and fullScreen are saved in onSaveInstanceState and restored in onCreate so that setupDialog
     * can rebuild the merged list, and the dialog its system bars, after a restore.
     */
    private ArrayList<BookMeta> crossRefMetas;
    private ArrayList<BookMeta> bookMetas;
    private ArrayList<Verse> verses;
    private boolean votes;

    /**
     * Only the behavior matching the orientation is set by the setup methods; onListTouched checks
     * both for null, and onDetach clears both.
     */
    MyBottomSheetBehavior<FrameLayout> bottomSheetBehavior;
    RightSheetBehavior<FrameLayout> rightSheetBehavior;
    /**
     * Reapplies the hidden-bar flags each time the activity's system UI visibility changes;
     * applySystemUi does nothing unless fullScreen is true.
     */
    private View.OnSystemUiVisibilityChangeListener systemUiListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            applySystemUi(systemUiView);
        }
    };

    CrossRefsView.CrossRefListener refListener = new CrossRefsView.CrossRefListener() {
        @Override
        public void onCrossRefSelected(BookMeta selectedBook, CrossRefVerseRange ref) {
            // Opens the chosen reference in the book the user selected, then calls dismiss.
            WordActivity.open(getContext(), ref.getBookCode(), ref.getChapter(), ref.getVerse(), selectedBook.key);
            dismiss();
        }

        @Override
        public boolean onListTouched(View touchTarget) {
            // Hands the touched view to whichever sheet behavior exists, so that behavior treats
            // it as its nested scrolling child; a null target changes nothing.
            if (touchTarget != null) {
                if (bottomSheetBehavior != null) {
                    bottomSheetBehavior.setNestedScrollingChildRef(touchTarget);
                }
                if (rightSheetBehavior != null) {
                    rightSheetBehavior.setNestedScrollingChildRef(touchTarget);
                }
            }
            return false;
        }
    };

    /**
     * The id cross_ref_view is what the setup methods search for inside the sheet container to
     * size the view after setContentView.
     */
    private CrossRefsView createCrossRefView(Context context) {
        CrossRefsView crossRefsView = new CrossRefsView(context);
        crossRefsView.setClickable(true);
        crossRefsView.setFocusable(true);
        crossRefsView.setId(R.id.cross_ref_view);
        crossRefsView.setCallback(refListener);
        return crossRefsView;
    }

    private CrossRefsView setupBottomSheet(Dialog dialog) {
        CrossRefsView crossRefView = createCrossRefView(dialog.getContext());
        dialog.setContentView(crossRefView);

        // Set the proper height for the view
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        Configuration configuration = getResources().getConfiguration();
        View crossRefContainer = bottomSheet.findViewById(R.id.cross_ref_view);
        // Height is half the screen height in dp converted to pixels: with screenHeightDp 800 the
        // list gets dpToPx(400.0f); the width fills the sheet.
        crossRefContainer.getLayoutParams().height = ScreenUtils.dpToPx(configuration.screenHeightDp / 2.f);
        crossRefContainer.getLayoutParams().width  = ViewGroup.LayoutParams.MATCH_PARENT;
        this.bottomSheetBehavior = MyBottomSheetBehavior.from(bottomSheet);
        // Starts the sheet expanded so the whole half-screen list shows at once.
        this.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        return crossRefView;
    }

    /**
     * Uses the same orientation test as onCreateDialog, so the container id searched matches the dialog that
     * was created.
     */
    private CrossRefsView setupSheet(Dialog dialog) {
        if (OrientationUtils.isLandscape()) {
            return setupRightSheet(dialog);
        } else {
            return setupBottomSheet(dialog);
        }
    }

    /**
     * Landscape version of setupBottomSheet: the list fills the sheet height and takes half the
     * screen width, e.g. dpToPx(640.0f) for screenWidthDp 1280; peek width 0 and the expanded
     * state open it fully.
     */
    private CrossRefsView setupRightSheet(Dialog dialog) {
        CrossRefsView crossRefView = createCrossRefView(dialog.getContext());
        dialog.setContentView(crossRefView);

        // Set the proper width for the view
        FrameLayout rightSheet = dialog.findViewById(R.id.design_right_sheet);
        Configuration configuration = getResources().getConfiguration();
        View crossRefContainer = rightSheet.findViewById(R.id.cross_ref_view);
        crossRefContainer.getLayoutParams().height  = ViewGroup.LayoutParams.MATCH_PARENT;
        crossRefContainer.getLayoutParams().width = ScreenUtils.dpToPx(configuration.screenWidthDp / 2.f);
        this.rightSheetBehavior = RightSheetBehavior.from(rightSheet);
        this.rightSheetBehavior.setPeekWidth(0);
        this.rightSheetBehavior.setState(RightSheetBehavior.STATE_EXPANDED);
        return crossRefView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read back in onCreate.
        outState.putParcelableArrayList("crm", crossRefMetas);
        outState.putParcelableArrayList("bookMetas", bookMetas);
        outState.putParcelableArrayList("verses", verses);
        outState.putBoolean("votes", votes);
        outState.putBoolean("fs", fullScreen);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fullScreen field must already be set, by showSheet or by onCreate after a restore,
        // because the dialog's bar visibility is decided here.
        if (OrientationUtils.isLandscape()) {
            RightSheetDialog dialog = new RightSheetDialog(getContext());
            dialog.setSystemBarsVisible(!fullScreen);
            return dialog;
        } else {
            BottomSheetDialog dialog = new BottomSheetDialog(getContext(),
                    ThemeUtils.isDarkTheme() ? R.style.BottomSheet_Dark : R.style.BottomSheet_Light);
            dialog.setSystemBarsVisible(!fullScreen);
            return dialog;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog has its own window, so its focused view, or its decor view when nothing has
        // focus, needs the hidden-bar flags as well as the activity's.
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null)
                applySystemUi(window.getCurrentFocus() != null ?
                        window.getCurrentFocus() : window.getDecorView());
        }
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        // Requested before setupSheet calls setContentView, since a window feature must be
        // requested before content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        CrossRefsView crossRefView = setupSheet(dialog);

        // Merge all the cross references into one
        CrossRefs[] allCrossRefs = new CrossRefs[crossRefMetas.size()];
        for (int idx = 0; idx < crossRefMetas.size(); idx++) {
            BookMeta crossRefMeta =  crossRefMetas.get(idx);
            allCrossRefs[idx] = App.getAnalytics().refDao(crossRefMeta).loadCrossRefs(bookMetas, verses.get(0).globalId(), votes);
        }
        CrossRefs mergedRefs = CrossRefs.merge(allCrossRefs);
        // Verses for all merged references are loaded through the DAO of the first cross-reference
        // source alone.
        App.getAnalytics().refDao(crossRefMetas.get(0)).loadVerses(bookMetas, mergedRefs);

        crossRefView.showRefs(bookMetas, mergedRefs);
    }

    /**
     * Does nothing for a null view or when fullScreen is false. From KitKat on, immersive sticky
     * mode is added; API 17 to 18 get the same hiding flags without it; older versions only hide
     * the navigation bar.
     */
    public void applySystemUi(View view) {
        if (view != null && fullScreen) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                view.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                view.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
            } else {
                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }
    }

    /**
     * Data is stored before show because onCreateDialog and setupDialog read it from the fields.
     * Nothing is shown if the sheet is already up or if bookMetas or verses is null or empty.
     */
    public void showSheet(androidx.fragment.app.FragmentManager fragmentManager, boolean fullScreen, ArrayList<BookMeta> crossRefMetas, ArrayList<BookMeta> bookMetas,
                          ArrayList<Verse> verses, boolean votes) {
        if (!shown && bookMetas != null && bookMetas.size() > 0 && verses != null && verses.size() > 0) {
            shown = true;
            this.fullScreen = fullScreen;
            this.crossRefMetas = crossRefMetas;
            this.bookMetas = bookMetas;
            this.verses = verses;
            this.votes = votes;

            show(fragmentManager, getTag());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registers systemUiListener on the activity window's focused or decor view and applies
        // the flags at once, so the activity's bars are hidden while the sheet is attached.
        if (getActivity() != null) {
            Window window = getActivity().getWindow();
            systemUiView = window.getCurrentFocus() != null ?
                    window.getCurrentFocus() : window.getDecorView();

            systemUiView.setOnSystemUiVisibilityChangeListener(systemUiListener);
            applySystemUi(systemUiView);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clearing the flag lets the next showSheet call display the sheet again.
        shown = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores what onSaveInstanceState stored, so setupDialog, which runs later, finds its
        // data after the fragment is recreated.
        if (savedInstanceState != null) {
            this.crossRefMetas = savedInstanceState.getParcelableArrayList("crm");
            this.bookMetas = savedInstanceState.getParcelableArrayList("bookMetas");
            this.verses = savedInstanceState.getParcelableArrayList("verses");
            this.votes = savedInstanceState.getBoolean("votes");
            this.fullScreen = savedInstanceState.getBoolean("fs");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the behaviors and the activity view and unregisters the listener, so nothing here
        // outlives the host.
        bottomSheetBehavior = null;
        rightSheetBehavior = null;
        systemUiView.setOnSystemUiVisibilityChangeListener(null);
        systemUiView = null;
    }
}
