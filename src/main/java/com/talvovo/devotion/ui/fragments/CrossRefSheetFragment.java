/*
 * Hosts a SheetView in a sheet dialog that slides in from the right in landscape and from the
 * bottom otherwise, and passes its state, slide and scroll events to the hosting context through
 * SheetListener. showSheet records the full-screen choice and shows the fragment; the framework
 * then calls onCreateDialog to pick the dialog class by orientation, and setupDialog to insert and
 * size the view. When fullScreen is set, the system bars are hidden on both the activity and
 * dialog windows. The host context must implement SheetListener, because onAttach casts it.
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

import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.talvovo.devotion.R;
import com.talvovo.devotion.ui.views.BottomSheetDialog;
import com.talvovo.devotion.ui.views.MyBottomSheetBehavior;
import com.talvovo.devotion.ui.views.SheetView;
import com.talvovo.devotion.util.OrientationUtils;
import com.talvovo.devotion.util.ScreenUtils;
import com.talvovo.devotion.util.ThemeUtils;
import com.techisfun.rightsheet.RightSheetBehavior;
import com.techisfun.rightsheet.RightSheetDialog;

public class CrossRefSheetFragment extends AppCompatDialogFragment {

    /**
     * Saved under "fs" in onSaveInstanceState and read back in onCreate, so the hidden-bars mode survives a saved and
     * restored state.
     */
    private boolean fullScreen = false;
    /**
     * Set in showSheet and cleared in onDismiss, so a second showSheet call while the sheet is up
     * does nothing; it is not saved across a restore.
     */
    private boolean shown;

    /**
     * Focused view, or decor view, of the host activity's window, captured in onAttach and
     * released in onDetach.
     */
    private View systemUiView;

    /**
     * Only the behavior matching the orientation gets set by the setup methods;
     * onScrollingChildChanged checks both for null, and onDetach clears both.
     */
    MyBottomSheetBehavior bottomSheetBehavior;
    RightSheetBehavior rightSheetBehavior;
    /**
     * Reapplies the hidden-bar flags whenever the activity's system UI visibility changes; it has
     * no effect unless fullScreen is true.
     */
    private View.OnSystemUiVisibilityChangeListener systemUiListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            applySystemUi(systemUiView);
        }
    };

    /**
     * Implemented by the hosting context; events reach it from SheetView through sheetCallback.
     */
    public interface SheetListener {
        void onStateChanged(int newState);
        void onSlide(int offset);
        void onScroll(int dy);
    }
    /**
     * Set in onAttach from the context and cleared in onDetach.
     */
    private SheetListener listener;
    /**
     * Forwards sheet events to the hosting context. The listener is null after onDetach, so every call
     * checks it first.
     */
    SheetView.SheetCallback sheetCallback = new SheetView.SheetCallback() {
        @Override
        public void onStateChanged(int newState) {
            if (listener != null)
                listener.onStateChanged(newState);
        }

        @Override
        public void onSlide(int top) {
            if (listener != null)
                listener.onSlide(top);
        }

        @Override
        public void onScroll(int dy) {
            if (listener != null)
                listener.onScroll(dy);
        }

        @Override
        public boolean onScrollingChildChanged(View ref) {
            // Passes the new scrolling child to whichever behavior exists, so that behavior treats
            // it as its nested scrolling child.
            if (bottomSheetBehavior != null) {
                bottomSheetBehavior.setNestedScrollingChildRef(ref);
            }
            if (rightSheetBehavior != null) {
                rightSheetBehavior.setNestedScrollingChildRef(ref);
            }
            return false;
        }
    };

    /**
     * The id cross_ref_view is what the setup methods search for inside the sheet container to
     * size the view.
     */
    private SheetView createCrossRefView(Context context) {
        SheetView crossRefsView = new SheetView(context);
        crossRefsView.setClickable(true);
        crossRefsView.setFocusable(true);
        crossRefsView.setId(R.id.cross_ref_view);
        crossRefsView.setCallback(sheetCallback);
        return crossRefsView;
    }

    private SheetView setupBottomSheet(Dialog dialog) {
        SheetView crossRefView = createCrossRefView(dialog.getContext());
        dialog.setContentView(crossRefView);

        // Set the proper height for the view
        View bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        Configuration configuration = getResources().getConfiguration();
        View crossRefContainer = bottomSheet.findViewById(R.id.cross_ref_view);
        // Height is half the screen height: screenHeightDp 720 gives dpToPx(360.0f); the width
        // fills the sheet.
        crossRefContainer.getLayoutParams().height = ScreenUtils.dpToPx(configuration.screenHeightDp / 2.f);
        crossRefContainer.getLayoutParams().width  = ViewGroup.LayoutParams.MATCH_PARENT;
        this.bottomSheetBehavior = MyBottomSheetBehavior.from(bottomSheet);
        this.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        return crossRefView;
    }

    /**
     * Uses the same orientation test as onCreateDialog, so the sheet id searched here matches the dialog class
     * created there.
     */
    private SheetView setupSheet(Dialog dialog) {
        if (OrientationUtils.isLandscape()) {
            return setupRightSheet(dialog);
        } else {
            return setupBottomSheet(dialog);
        }
    }

    /**
     * Landscape version of setupBottomSheet: the view fills the sheet height and takes half the
     * screen width, e.g. dpToPx(600.0f) for screenWidthDp 1200, opened fully expanded with peek
     * width 0.
     */
    private SheetView setupRightSheet(Dialog dialog) {
        SheetView crossRefView = createCrossRefView(dialog.getContext());
        dialog.setContentView(crossRefView);

        // Set the proper width for the view
        View rightSheet = dialog.findViewById(R.id.design_right_sheet);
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

        // Only the full-screen choice is saved; onCreate reads it back under the same key.
        outState.putBoolean("fs", fullScreen);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Landscape gets a RightSheetDialog, otherwise a BottomSheetDialog themed dark or light;
        // both hide their bars when fullScreen is true.
        if (OrientationUtils.isLandscape()) {
            RightSheetDialog dialog = new RightSheetDialog(getContext());
            dialog.setSystemBarsVisible(!fullScreen);
            return dialog;
        } else {
            int theme = ThemeUtils.isDarkTheme() ? R.style.BottomSheet_Dark : R.style.BottomSheet_Light;
            BottomSheetDialog dialog = new BottomSheetDialog(getContext(), theme);
            dialog.setSystemBarsVisible(!fullScreen);
            return dialog;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog has its own window, so its focused view, or its decor view when nothing has
        // focus, needs the flags as well as the activity's.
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

        setupSheet(dialog);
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
     * fullScreen is stored before show so that onCreateDialog sees the requested mode.
     */
    public void showSheet(androidx.fragment.app.FragmentManager fragmentManager, boolean fullScreen) {
        if (!shown) {
            shown = true;
            this.fullScreen = fullScreen;

            show(fragmentManager, getTag());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that does not implement SheetListener makes this cast throw
        // ClassCastException.
        listener = (SheetListener) context;
        if (getActivity() != null) {
            Window window = getActivity().getWindow();
            systemUiView = window.getCurrentFocus() != null ?
                    window.getCurrentFocus() : window.getDecorView();

            // Registers systemUiListener on the activity window's view and applies the flags at
            // once.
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
        // Restores the mode before onCreateDialog runs, so the recreated dialog uses the same bar
        // visibility.
        if (savedInstanceState != null) {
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
        // Clearing listener makes sheetCallback drop events that arrive after the host is gone.
        listener = null;
        bottomSheetBehavior = null;
        rightSheetBehavior = null;
        systemUiView.setOnSystemUiVisibilityChangeListener(null);
        systemUiView = null;
    }
}
