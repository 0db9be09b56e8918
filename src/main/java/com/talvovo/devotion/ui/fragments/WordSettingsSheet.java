/*
 * Bottom sheet where the reader picks a Bible version, switches dark theme, alternate row colour
 * and dynamic scroll, sets font size and line spacing with two seek bars, and chooses or imports a
 * font. setupDialog builds the views and adds one radio button per Bible. It then clicks the first
 * button, which loads that Bible's saved font into readerSettings, and calls refreshFonts to fill
 * the font lists. readerSettings is the shared state: the Bible buttons fill it, the seek bars and
 * picker edit it, and each edit is saved under its presetName and sent to the host activity. The
 * host is cast to SheetListener in onAttach, so it must implement that interface or attaching
 * throws. sheetShown gates showing and font reloads; onDestroyView and onDetach drop references so
 * late callbacks find null.
 */
package com.talvovo.devotion.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.FragmentManager;

import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.auth.SignInCallback;
import com.talvovo.devotion.data.fonts.BaseFont;
import com.talvovo.devotion.data.fonts.FileFont;
import com.talvovo.devotion.data.fonts.GraceFont;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.data.style.ShapeStyle;
import com.talvovo.devotion.permissions.PermissionHelper;
import com.talvovo.devotion.database.FontDao;
import com.talvovo.devotion.data.settings.AppPrefs;
import com.talvovo.devotion.ui.views.FontPickerView;
import com.talvovo.devotion.ui.views.FontsLayout;
import com.talvovo.devotion.ui.views.ItemDetailsView;
import com.talvovo.devotion.ui.views.LoadingView;
import com.talvovo.devotion.ui.views.MyBottomSheetBehavior;
import com.talvovo.devotion.ui.views.ThemedBottomSheetDialog;
import com.talvovo.devotion.util.BookPaths;
import com.talvovo.devotion.util.ColorStateUtil;
import com.talvovo.devotion.util.DialogUtils;
import com.talvovo.devotion.util.FileUtils;
import com.talvovo.devotion.util.NetworkUtils;
import com.talvovo.devotion.util.ScreenUtils;
import com.talvovo.devotion.util.ThemeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import timber.log.Timber;

public class WordSettingsSheet extends AppCompatDialogFragment implements SignInCallback, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    public static void applyImmersiveMode(Window window) {
    }

    /**
     * Registered on the activity's focused view in onAttach and removed in onDetach; each system
     * UI visibility change reapplies immersive mode to the window stored in onAttach.
     */
    private View.OnSystemUiVisibilityChangeListener

            uiVisibilityListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            applyImmersiveMode(window);
        }
    };

    /**
     * Callback from the picker view. When an item is shown, its style is saved under its own
     * presetName and its font is passed to the host. After onDetach the listener is null, so the
     * style is not saved either.
     */
    ItemDetailsView effectsListener = new ItemDetailsView() {
        @Override
        public void showItem(ShapeStyle entity) {
            if (listener != null) {
                AppPrefs.FontPrefs.saveFont(entity.presetName, entity);
                listener.onFontChanged(entity.getFont());
            }
        }

        @Override
        public boolean pickImage() {
            return false;
        }
    };

    /**
     * Callback for font actions from the picker view: sign-in requests are forwarded to the host,
     * and import requests go through the storage permission check before the file picker opens.
     */
    LoadingView fontsListener = new LoadingView() {
        @Override
        public void requestSignIn() {
            onStateChanged();
        }

        @Override
        public void requestFontImport() {
            // On platforms without runtime permissions the picker opens at once; otherwise write
            // storage permission must be granted first.
            if (PermissionHelper.needsRuntimePermission()) {
                if (PermissionHelper.checkPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_DENIED) {
                    // When the permission is denied, the dialog's button opens this app's details
                    // page in system settings, built from a package URI, so the user can grant it
                    // there; the picker is not opened in this branch.
                    DialogUtils.showMessageResWithListener(getActivity(), R.string.msg_need_permissions,
                            (dialog, which) -> {
                                final Uri uri = Uri.fromParts("package", "com.talvovo.devotion", null);
                                final Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(uri);
                                startActivity(intent);
                            });
                } else if (!PermissionHelper.requestPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE, 91)) {
                    Toast.makeText(getContext(), R.string.msg_font_import_failed, Toast.LENGTH_SHORT).show();
                }
            } else {
                openFontPicker();
            }
        }
    };

    @Override
    public void onSignInPending() {

    }

    @Override
    public void onSignInStarted() {

    }

    /**
     * Every request code is handled the same way and only the first permission is checked again.
     * Any state other than 1 counts as failure, shows the toast and passes on to super; otherwise
     * the file picker opens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        int requestState = PermissionHelper.checkPermission(getActivity(), permissions[0]);
        if (requestState != 1) {
            Toast.makeText(getContext(), R.string.msg_font_import_failed, Toast.LENGTH_SHORT).show();
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Permission granted, show the picker
        openFontPicker();
    }

    /**
     * Only reloads while the sheet is shown; onSignInStarted has an empty body here, so the work
     * is loadFontLists.
     */
    @Override
    public void onSignedOut() {
        if (!sheetShown)
            return;
        onSignInStarted();
        loadFontLists();
    }

    /**
     * Same path as onSignedOut: a failed sign-in still shows the local fonts and asks for the
     * remote list.
     */
    @Override
    public void onSignInError() {
        if (!sheetShown)
            return;
        onSignInStarted();
        loadFontLists();
    }

    /**
     * Callbacks the host activity receives for every change made in the sheet.
     */
    public interface SheetListener {
        void onFontChanged(BaseFont font);

        void onBibleSelected(BookMeta bible);

        void onStateChanged();

        void onThemeToggled();

        void onAltRowToggled(boolean enabled);

        void onDynamicScrollToggled(boolean enabled);
    }

    /**
     * Set from the context in onAttach and cleared in onDetach; each use checks it for null.
     */
    private SheetListener listener;
    /**
     * Null once onDestroyView has run; loadFontLists and its remote callback check for that before
     * using it.
     */
    private FontPickerView fontsLayout;

    /**
     * Pixel sizes of the theme's small and large text appearances, read in setupDialog. Font size
     * progress is stored as an offset from smallTextSize.
     */
    private int smallTextSize;
    private int largeTextSize;

    /**
     * Style being edited for the selected Bible: presetName is the Bible key that preferences are
     * saved under, and text is the Bible subset used to query fonts.
     */
    private ShapeStyle readerSettings = new ShapeStyle();

    private View focusView;
    private Window window;
    private MyBottomSheetBehavior<FrameLayout> behavior;

    /**
     * Set by showSheet and cleared in onDismiss. It blocks a second show and stops sign-in
     * callbacks from reloading fonts while the sheet is hidden.
     */
    private boolean sheetShown;

    @Override
    public Boolean isActive() {
        return getActivity() != null && !getActivity().isFinishing();
    }

    /**
     * Calls made while the sheet is already up are ignored, so quick repeated taps do not add the
     * fragment twice.
     */
    public void showSheet(FragmentManager manager) {
        if (sheetShown)
            return;
        sheetShown = true;
        show(manager, getTag());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dark or light bottom sheet style is chosen from the theme setting when the dialog is
        // created.
        int theme = ThemeUtils.isDarkTheme() ? R.style.BottomSheet_Dark : R.style.BottomSheet_Light;
        return new ThemedBottomSheetDialog(getContext(), theme);
    }

    @Override
    public void onStateChanged() {
        if(listener != null)
        listener.onStateChanged();
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.word_settings_sheet);
        // init the bottom sheet behaviour
        FrameLayout bottomSheetView = dialog.findViewById(R.id.design_bottom_sheet);
        behavior = MyBottomSheetBehavior.from(bottomSheetView);
        // A peek height equal to the screen height makes the collapsed sheet show its full content
        // rather than a partial strip.
        behavior.setPeekHeight(ScreenUtils.getScreenHeight());

        // Each checkbox starts from its stored preference, and clicks go to onClick, which saves
        // the new value.
        CheckBox checkBox = bottomSheetView.findViewById(R.id.theme_dark);
        checkBox.setOnClickListener(this);
        checkBox.setChecked(ThemeUtils.isDarkTheme());

        checkBox = bottomSheetView.findViewById(R.id.alt_row_color);
        checkBox.setOnClickListener(this);
        checkBox.setChecked(AppPrefs.ReaderPrefs.isAlternateReader());

        checkBox = bottomSheetView.findViewById(R.id.dynamic_scroll);
        checkBox.setOnClickListener(this);
        checkBox.setChecked(AppPrefs.ReaderPrefs.isDScroll());

        final FontsLayout pickerView = bottomSheetView.findViewById(R.id.fonts_layout);
        // Callback from the picker view
        pickerView.setEffectsListener(effectsListener);
        // Callback for the font actions
        pickerView.setFontsListener(fontsListener);
        // Assign to instance variable
        fontsLayout = pickerView;

        // Now setup SeekBar and RadioButtons to control
        // system font settings
        // This view is never shown. It only reads the pixel sizes of the theme's small and large
        // text appearances.
        final TextView refTextView = new TextView(getActivity());

        // Get our min and max system text sizes
        TextViewCompat.setTextAppearance(refTextView, android.R.style.TextAppearance_Small);
        // Example: a small size of 14 px and a large size of 22 px give the font size bar a max of
        // 8, and progress 3 then means 17 px.
        smallTextSize = (int) refTextView.getTextSize();
        TextViewCompat.setTextAppearance(refTextView, android.R.style.TextAppearance_Large);
        largeTextSize = (int) refTextView.getTextSize();

        final SeekBar fontSize = bottomSheetView.findViewById(R.id.font_size);
        fontSize.setMax(largeTextSize - smallTextSize);
        fontSize.setOnSeekBarChangeListener(this);
        final SeekBar lineSpacing = bottomSheetView.findViewById(R.id.font_v_space);
        // Line spacing progress runs from zero to the large text size and is used directly as the
        // spacing value.
        lineSpacing.setMax(largeTextSize);
        lineSpacing.setOnSeekBarChangeListener(this);
        final RadioGroup versionGroup = bottomSheetView.findViewById(R.id.version_list);
        final List<BookMeta> bibleList = BookMeta.getBibles(true);
        final int btnCount = bibleList.size();

        // With no Bibles no buttons are made and readerSettings keeps its defaults, but
        // refreshFonts below still runs.
        if (btnCount > 0) {
            // Click listener for the buttons (per Bible)
            final View.OnClickListener btnListener = view -> {
                // Show user selected Bible version and set sliders
                final int btnId = view.getId();
                BaseFont font;

                // Button ids were set from book.id, so the clicked view's id finds its Bible here.
                for (final BookMeta book : bibleList) {
                    if (book.id == btnId) {
                        // The font may be null when nothing has been saved for this key; both
                        // sliders then go back to zero.
                        font = AppPrefs.FontPrefs.getFont(book.key);
                        readerSettings.presetName = book.key;
                        readerSettings.text = book.subset;
                        readerSettings.setFont(font);

                        // Show it
                        pickerView.onItemPicked(readerSettings);
                        // Default is font size is zero
                        // with no line spacing
                        int fontSizeValue = 0;
                        int lineSpacingValue = 0;

                        // Use the values if they exist
                        if (font != null) {
                            // Progress is the size minus smallTextSize; for example a size of 18
                            // px with smallTextSize 14 puts the bar at 4.
                            final int textSize = (int) font.getSize(smallTextSize);
                            fontSizeValue = textSize - smallTextSize;
                            lineSpacingValue = (int) font.getLineSpacing(0f);
                        }

                        // Progress set from code reaches onProgressChanged with fromUser false, so
                        // nothing is saved or sent back.
                        fontSize.setProgress(fontSizeValue);
                        lineSpacing.setProgress(lineSpacingValue);
                        // Callback
                        if (listener != null)
                            listener.onBibleSelected(book);

                        // break out of the loop
                        break;
                    }
                }
            };

            // Dynamically load the Bible abbreviations as buttons
            final int padding = ScreenUtils.dpToPx(8f);
            // Color state list for text color
            final ColorStateList txtColor = ColorStateUtil.tintStateList(
                    ContextCompat.getColor(App.getInstance(), ThemeUtils.isDarkTheme()
                            ? R.color.gray_500 : R.color.gray_700),
                    ThemeUtils.getThemeColor(App.getInstance(), R.attr.textColorPrimary));
            // Load the selectable item background resource
            final int itemBg = ThemeUtils.getThemeAttrResourceId(
                    getContext(), android.R.attr.selectableItemBackground);

            // Create the buttons
            for (final BookMeta book : bibleList) {
                // The RadioGroup keeps track of the checked button by these ids, which come from
                // book.id cast to int.
                final AppCompatRadioButton button = new AppCompatRadioButton(getContext());
                // Save the Bible id as button id
                button.setId((int) book.id);
                // Set the text to show the code
                button.setText(book.code);
                // Set the text color
                button.setTextColor(txtColor);
                // Strip out the button drawable
                button.setButtonDrawable(new StateListDrawable());
                // Set the selectable background resource
                button.setBackgroundResource(itemBg);
                // Set its padding
                button.setPadding(padding, padding, padding, padding);
                // Register the click listener
                button.setOnClickListener(btnListener);
                // Finally add it to the group
                versionGroup.addView(button);
            }

            // performClick selects the first button and runs btnListener, so the first Bible's
            // font, sliders and onBibleSelected are all set before refreshFonts.
            final View firstBtn = versionGroup.getChildAt(0);
            firstBtn.performClick();
        }
        // Load the font lists once the first Bible's subset is set, so every list the sheet asks
        // for carries it.
        refreshFonts();
    }

    /**
     * Local fonts enabled for the current subset are shown at once; the remote list is added when
     * its fetch returns, and download polling starts afterwards.
     */
    private void loadFontLists() {
        // Returns quietly once onDestroyView has torn the view down.
        if(fontsLayout == null)return;
        List<GraceFont> localList;
        final FontDao fontDao = App.getAnalytics().fontDao();
        localList = fontDao.queryEnabledBySubset(readerSettings.text);
        // Set whatever is found
        fontsLayout.setGraceFonts(localList);
        // Fetch remote list
        fontDao.loadFonts(readerSettings.text, (googleFonts) -> {
            // The field is read again inside the callback because onDestroyView may have set it to null
            // before the remote fetch returns.
            final FontPickerView pickerView = fontsLayout;
            if(pickerView != null)
                pickerView.setGoogleFonts(googleFonts);
        });
        fontsLayout.startDownloadPolling();
    }

    /**
     * Asks for any local, openable file through a chooser with request code 1, which
     * onActivityResult handles. If no app can take the intent, a toast asks the user to install a
     * file explorer.
     */
    private void openFontPicker() {
        final CharSequence title = getText(R.string.font_select);
        try{
            // Create the intent
            final Intent intent = new Intent().setAction(
                    Intent.ACTION_GET_CONTENT)
                    .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*");
            // Create the chooser and launch
            startActivityForResult(Intent.createChooser(intent, title), 1);
        }catch (ActivityNotFoundException e){
            // Can't do anything about that!
            Toast.makeText(getContext(), R.string.msg_install_file_explorer,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With no network or no selection the onSignedOut path loads the lists directly; otherwise
     * onSignInSucceeded fetches remote fonts first. Both paths do nothing while sheetShown is
     * false.
     */
    public void refreshFonts() {
        if(!NetworkUtils.isNetworkAvailable()
                || !App.hasSelection()) {
                    onSignedOut();
            return;
        }
        // Call the onSignInSucceeded to handle this situation
        onSignInSucceeded();
    }

    /**
     * A cancelled result or one without a URI goes to super unchanged.
     */
    @Override
    public void onActivityResult(int requestId, int resultCode, Intent intent) {
        final Uri uri = intent != null ? intent.getData() : null;
        if(resultCode != Activity.RESULT_OK || uri == null) {
            super.onActivityResult(requestId, resultCode, intent);
            return;
        }
        // The last segment of the URI path names the copy in the custom directory, so a font with
        // the same name replaces the earlier file.
        final String path = uri.getPath();
        final File file = new File(path);
        switch (requestId) {
            case 1: {
                try {
                    // Get the content resolver
                    final ContentResolver resolver = getContext().getContentResolver();
                    // Open a stream from the URI
                    final FileInputStream in = (FileInputStream) resolver.openInputStream(intent.getData());
                    // Form the custom directory
                    final File outDir = BookPaths.getCustomDir();
                    // Copy the inputStream to our
                    final File outFile = new File(outDir, file.getName());
                    // The content is copied through the content resolver, so it also works when
                    // the URI path is not a real file.
                    FileUtils.copyStream(in, new FileOutputStream(outFile), null);
                    // Check whether the font is valid
                    final android.graphics.Typeface typeface = android.graphics.Typeface.
                            createFromFile(outFile);

                    if (typeface != null)
                        // Create and choose the font
                        fontsLayout.selectFont(
                                new FileFont(outFile, 0f, 0f));
                    else {
                        // Delete the useless file
                        outFile.delete();
                        // Show an error message
                        Toast.makeText(getContext(), R.string.msg_font_import_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (final Exception e) {
                    // Any failure while opening, copying or loading is logged and reported with
                    // the same toast as an invalid font.
                    Timber.e(e);
                    // Show an error message
                    Toast.makeText(getContext(), R.string.msg_font_import_failed,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    /**
     * Immersive mode is applied to the dialog's own window as well as to the activity window
     * handled in onAttach.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                applyImmersiveMode(window);
            }
        }
    }

    /**
     * The cast throws ClassCastException when the host does not implement SheetListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (SheetListener) context;
        if (getActivity() != null) {
            // The activity window and its focused view are kept so the visibility listener can be
            // removed in onDetach.
            Window window = getActivity().getWindow();
            this.window = window;
            // get the current focused view
            focusView = window.getCurrentFocus() != null
                    ? window.getCurrentFocus() : window.getDecorView();
            // attach the listener
            focusView.setOnSystemUiVisibilityChangeListener(uiVisibilityListener);
            applyImmersiveMode(window);
        }
    }

    /**
     * Each checkbox saves its new state to preferences before telling the host, so the host reads
     * the updated value.
     */
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.alt_row_color: {
                final boolean altRow = ((CheckBox) view).isChecked();
                AppPrefs.ReaderPrefs.setAlternateReader(altRow);
                if(listener != null)
                    listener.onAltRowToggled(altRow);
                break;
            }
            case R.id.dynamic_scroll: {
                final boolean dScrollEnabled = ((CheckBox) view).isChecked();
                AppPrefs.ReaderPrefs.setDScroll(dScrollEnabled);
                if(listener != null)
                    listener.onDynamicScrollToggled(dScrollEnabled);
                break;
            }
            case R.id.theme_dark: {
                final boolean dark = ((CheckBox) view).isChecked();
                AppPrefs.ThemePrefs.setDarkTheme(dark);
                if(listener != null)
                    listener.onThemeToggled();
                break;
            }
        }
    }

    /**
     * Clearing the flag lets showSheet open the sheet again and stops sign-in callbacks from
     * reloading fonts.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        sheetShown = false;
    }

    /**
     * Only changes made by the user count. Font size progress is turned back into pixels by adding
     * smallTextSize; line spacing is used as is. The whole readerSettings is then saved under its
     * preset key and its font sent to the host.
     */
    @Override
    public void onProgressChanged(final SeekBar seekBar, final int current, final boolean fromUser) {
        if (listener != null && readerSettings != null && fromUser) {
            final int seekId = seekBar.getId();
            switch (seekId) {
                case R.id.font_size: {
                    // Set the text size
                    final int currentSize = current + smallTextSize;
                    readerSettings.setTextSize(currentSize);
                    break;
                }
                case R.id.font_v_space: {
                    // Set the line spacing
                    readerSettings.setLineSpacing(current);
                    break;
                }
            }
            // Save it!
            AppPrefs.FontPrefs.saveFont(readerSettings.presetName, readerSettings);
            // Fire the listener so that the reader can apply the font
            listener.onFontChanged(readerSettings.getFont());
        }
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
        // we don't care
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        // we don't care
    }

    /**
     * Polling stops before fontsLayout is set to null, and later remote callbacks check for null.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        behavior = null;
        // The download polling is stopped before the reference is dropped. Late
        // callbacks then see null.
        fontsLayout.stopDownloadPolling();
        fontsLayout = null;
    }

    /**
     * The visibility listener is removed from the focused view before the view and window
     * references are dropped.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        focusView.setOnSystemUiVisibilityChangeListener(null);
        focusView = null;
        window = null;
    }

    /**
     * Remote fonts are fetched first; the callback then rebuilds the lists, and loadFontLists
     * returns early if the view has been destroyed in the meantime.
     */
    @Override
    public void onSignInSucceeded() {
        if (!sheetShown)
            return;
        final FontDao fontDao = App.getAnalytics().fontDao();
        fontDao.fetchRemoteFonts(result -> {
            onSignInStarted();
            loadFontLists();
        });
    }
}
