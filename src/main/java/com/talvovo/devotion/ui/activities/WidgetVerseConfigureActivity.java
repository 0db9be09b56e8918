/*
 * Lets the user design how one home-screen verse widget looks, then applies that design. onCreate
 * reads the widget id, loads its saved ShapeStyle or a new default, and builds a live preview and
 * a five-tab pager whose pages register themselves as listeners. Pages report edits through
 * showItem, which redraws the preview; when handed a different style object, it adopts it and
 * pushes it back to every registered page. onActivityResult imports picked font files and
 * background images, sign-in callbacks reload the font lists, and saveClicked stores the preset,
 * refreshes the widget and returns RESULT_OK.
 */
package com.talvovo.devotion.ui.activities;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.tabs.TabLayout;
import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.auth.SignInCallback;
import com.talvovo.devotion.auth.SignInManager;
import com.talvovo.devotion.data.feeds.Feed;
import com.talvovo.devotion.data.fonts.FileFont;
import com.talvovo.devotion.data.fonts.GraceFont;
import com.talvovo.devotion.data.fonts.RemoteFont;
import com.talvovo.devotion.data.style.ShapeStyle;
import com.talvovo.devotion.permissions.PermissionHelper;
import com.talvovo.devotion.database.FontDao;
import com.talvovo.devotion.ui.views.AutoResizeTextView;
import com.talvovo.devotion.ui.views.EffectsLayout;
import com.talvovo.devotion.ui.views.FeedSelectionListener;
import com.talvovo.devotion.ui.views.FeedsLayout;
import com.talvovo.devotion.ui.views.FilePickerView;
import com.talvovo.devotion.ui.views.FontPickerView;
import com.talvovo.devotion.ui.views.FontsLayout;
import com.talvovo.devotion.ui.views.GradientBorderDrawable;
import com.talvovo.devotion.ui.views.ItemDetailsView;
import com.talvovo.devotion.ui.views.ItemSelectionListener;
import com.talvovo.devotion.ui.views.LoadingView;
import com.talvovo.devotion.ui.views.PresetAppLayout;
import com.talvovo.devotion.ui.views.PresetHistoryLayout;
import com.talvovo.devotion.util.BookPaths;
import com.talvovo.devotion.util.DialogUtils;
import com.talvovo.devotion.util.FileUtils;
import com.talvovo.devotion.util.ScreenUtils;
import com.talvovo.devotion.util.ViewUtils;
import com.talvovo.devotion.widgets.VerseWidgetJobService;
import com.talvovo.devotion.widgets.WidgetRenderer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The configuration screen for the verse home screen widget.
 */
public final class WidgetVerseConfigureActivity extends AppCompatActivity implements SignInCallback, FeedSelectionListener, LoadingView, ItemDetailsView {
    @BindView(R.id.preview)
    AutoResizeTextView preview;

    @BindView(R.id.tab_layout)
    TabLayout tabLayout;

    @BindView(R.id.view_pager)
    ViewPager viewPager;

    @BindView(R.id.save)
    Button save;

    /**
     * Feed shown in the preview; an empty Feed until a feeds page calls onFeedSelected.
     */
    Feed feed;
    SignInManager signInManager;
    TabPagerAdapter pagerAdapter;
    /**
     * The preview's own typeface, captured in loadPreview and used whenever the style has no
     * usable font.
     */
    Typeface previewTypeface;
    /**
     * Current style, shared with pagerAdapter; it is replaced only in setupPager and showItem.
     */
    ShapeStyle style;

    /**
     * Stays 0 when the intent has no extras; 0 is also the value of INVALID_APPWIDGET_ID.
     */
    private int widgetId;
    private Intent resultIntent = new Intent();
    /**
     * Set by the effects page when it is built; closeEditorPanel and image import check it for
     * null.
     */
    private FilePickerView backgroundEditor;
    /**
     * Set by the fonts page when it is built, and null until then.
     */
    private FontPickerView fontsLayout;
    /**
     * True while showItem pushes a new style to the pages. Any showItem call made during that push
     * returns at once, so the update cannot loop.
     */
    private boolean previewUpdating = false;
    /**
     * Pages added through registerLayout as each is built. Because TabPagerAdapter caches its
     * views, each page registers only once.
     */
    private List<ItemSelectionListener> layoutListeners = new ArrayList<ItemSelectionListener>();

    /**
     * Returns true only when no background editor panel is showing, so the caller may go on. When
     * the panel is showing, saving dismisses it and any other path calls closePicker() on it. Either way
     * it returns false, so that press only deals with the panel.
     */
    private boolean closeEditorPanel(boolean saving) {
        if (backgroundEditor != null && backgroundEditor.isShowing()) {
            if (saving) {
                backgroundEditor.dismiss();
            } else {
                backgroundEditor.closePicker();
            }
            return false;
        }
        return true;
    }

    /**
     * RESULT_OK with the widget id replaces the cancelled result set in onCreate, which the widget
     * host would treat as cancelling placement.
     */
    private void finishWithResult() {
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    public static void start(Context context, int widgetId) {
        context.startActivity(createIntent(context, widgetId));
    }

    /**
     * Same extras as WidgetActionActivity.createIntent: the widget id plus the creation time under
     * "TIME".
     */
    public static Intent createIntent(Context context, int widgetId) {
        Intent intent = new Intent(context, WidgetVerseConfigureActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        bundle.putLong("TIME", System.currentTimeMillis());
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * The style must exist before the adapter is built, because each page receives the adapter's
     * style as it is created. A widget with no saved preset starts from a new default ShapeStyle.
     */
    private void setupPager() {
        feed = new Feed();
        style = ShapeStyle.loadPreset(widgetId);
        if (style == null) {
            style = new ShapeStyle();
        }
        this.pagerAdapter = new TabPagerAdapter(this, style);
        pagerAdapter.setStyle(style);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    /**
     * This does nothing until the fonts page has been built and has called setFontsLayout.
     * loadFonts may answer later, so the callback checks fontsLayout again before using it.
     */
    private void loadFonts() {
        if (fontsLayout == null) {
            return;
        }
        FontDao fontDao = App.getAnalytics().fontDao();

        // Enabled local fonts are set at once. The remote list for style.text arrives later, in
        // the callback.
        List<GraceFont> fonts = fontDao.queryEnabled();
        fontsLayout.setGraceFonts(fonts);
        fontDao.loadFonts(style.text, new FontDao.FontsCallback() {
            @Override
            public void onLoaded(List<RemoteFont> customFonts) {
                if (fontsLayout != null) {
                    fontsLayout.setGoogleFonts(customFonts);
                }
            }
        });
        // Polling starts without waiting for the remote callback.
        fontsLayout.startDownloadPolling();
    }

    /**
     * Must run after setupPager, since it reads style, feed and pagerAdapter. The typeface is
     * captured before showItem changes it, so later fallbacks return to the layout's original
     * face.
     */
    private void loadPreview() {
        previewTypeface = preview.getTypeface();
        {
            ViewGroup.LayoutParams layoutParams = preview.getLayoutParams();
            layoutParams.width = ScreenUtils.dpToPx(style.width);
            layoutParams.height = ScreenUtils.dpToPx(style.height);
            preview.setLayoutParams(layoutParams);
        }
        preview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        Spanned text = WidgetRenderer.renderPreview(style, feed);
        preview.setText(text);
        // Here the argument is the same object as this.style, so showItem only redraws and
        // notifies no pages.
        showItem(style);
        // One second later, every page not yet visited is built off-screen. Each then registers
        // its listener, and fontsLayout and backgroundEditor get set even if the user never opens
        // those tabs.
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                pagerAdapter.preloadPages();
            }
        }, 1000);
    }

    /**
     * Any openable local file may be chosen. The result returns to onActivityResult with code 1,
     * where it is checked as a font; with no app to handle the request, a toast is shown instead.
     */
    private void openFontPicker() {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(Intent.createChooser(intent, getString(R.string.font_select)), 1);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.msg_install_file_explorer, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Pushes the rendered views to the widget straight away when the renderer returns any. It then
     * always asks the job service to update that widget as well, with the flag set to true.
     */
    public static void updateWidget(Context context, int widgetId, ShapeStyle style, Feed feed) {
        RemoteViews remoteViews = WidgetRenderer.buildRemoteViews(context, widgetId, style, feed);
        if (remoteViews != null) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
        VerseWidgetJobService.requestUpdate(context, new int[]{widgetId}, true);
    }

    @Override
    public void showItem(ShapeStyle style) {
        // Re-entry guard for calls made while notifyLayouts is running below.
        if (previewUpdating) {
            return;
        }

        Spanned text = WidgetRenderer.renderPreview(style, feed);
        preview.setText(text);

        {
            ViewGroup.LayoutParams layoutParams = preview.getLayoutParams();
            layoutParams.width = ScreenUtils.dpToPx(style.width);
            layoutParams.height = ScreenUtils.dpToPx(style.height);
            preview.setLayoutParams(layoutParams);
        }

        preview.setPadding(style.getMinWidth(), style.getMinHeight(), style.getMaxWidth(), style.getMaxHeight());
        // The auto-resize bounds are static ShapeStyle values, the same for every style.
        preview.setMinTextSize(ShapeStyle.baseBorder);
        preview.setMaxTextSize(ShapeStyle.baseSize);

        GradientBorderDrawable backgroundDrawable = style.createDrawable();
        ViewUtils.setBackgroundCompat(preview, backgroundDrawable);

        preview.setGravity(Gravity.CENTER_VERTICAL);

        final Typeface typeface;
        // Falls back to previewTypeface when fontType is -1, when the style has no font, or when
        // its font yields no Typeface.
        if (style.fontType == -1 || !style.hasFont()) {
            typeface = previewTypeface;
        } else {
            Typeface fontTypeface = style.getFont().getTypeface();
            if (fontTypeface == null) {
                typeface = previewTypeface;
            } else {
                typeface = fontTypeface;
            }
        }
        if (style.verseBold && style.verseItalic) {
            preview.setTypeface(typeface, Typeface.BOLD_ITALIC);
        } else if (style.verseBold) {
            preview.setTypeface(typeface, Typeface.BOLD);
        } else if (!style.verseItalic) {
            preview.setTypeface(typeface, Typeface.NORMAL);
        } else {
            preview.setTypeface(typeface, Typeface.ITALIC);
        }
        // The shadow radius is taken from style.textShadowRadius, the offsets from the style, and the
        // color from secondaryColor.
        preview.setShadowLayer(style.textShadowRadius, style.getLeftOffset(), style.getTopOffset(), style.textShadowColor);
        // Resizing runs last, so it fits the text to the new size, padding, typeface and shadow.
        preview.autoResize();

        // This is an identity test. Editing the current style object in place only redraws, while
        // a different object is adopted, handed to pagerAdapter for pages built later, and sent to
        // every registered page. Example: with three pages built, the new style reaches all three
        // while previewUpdating is true, and any showItem they trigger returns at once.
        if (this.style != style) {
            previewUpdating = true;
            this.style = style;
            // Now that the style has changed, also notify the layouts for a full update.
            pagerAdapter.setStyle(style);
            notifyLayouts();
            previewUpdating = false;
        }
    }

    @Override
    public void onSignInStarted() {
        // nothing
    }

    /**
     * Signing out and a sign-in error both reload the font lists; onSignInStarted does nothing.
     */
    @Override
    public void onSignedOut() {
        loadFonts();
        onSignInStarted();
    }

    /**
     * Called once per page, as TabPagerAdapter builds it.
     */
    public void registerLayout(ItemSelectionListener layout) {
        layoutListeners.add(layout);
    }

    @Override
    public void onSignInError() {
        loadFonts();
        onSignInStarted();
    }

    /**
     * Active until finish has been called.
     */
    @Override
    public Boolean isActive() {
        return !isFinishing();
    }

    @Override
    public void onSignInPending() {
        // nothing
    }

    /**
     * Sends the current style to every registered page. Pages not yet built are not reached; they
     * take the adapter's style when they are created.
     */
    public void notifyLayouts() {
        for (ItemSelectionListener layout : layoutListeners) {
            layout.onItemPicked(style);
        }
    }

    public void setBackgroundEditor(FilePickerView backgroundEditor) {
        this.backgroundEditor = backgroundEditor;
    }

    public void setFontsLayout(FontPickerView fontsLayout) {
        this.fontsLayout = fontsLayout;
    }

    /**
     * Both onStateChanged and requestSignIn start the sign-in intent only when App.hasSelection()
     * reports false.
     */
    @Override
    public void onStateChanged() {
        if (!App.hasSelection()) {
            signInManager.startSignInIntent();
        }
    }

    @Override
    public void onSignInSucceeded() {
        // Remote fonts are fetched first, and the lists are reloaded when that fetch completes,
        // whatever hasFonts reports.
        App.getAnalytics().fontDao().fetchRemoteFonts(new FontDao.SyncCallback() {
            @Override
            public void onComplete(boolean hasFonts) {
                WidgetVerseConfigureActivity.this.loadFonts();
                onSignInStarted();
            }
        });
    }

    @OnClick(R.id.cancel)
    public void cancelClicked(View v) {
        // If the background editor is open, the first cancel only closes its picker. A second
        // cancel finishes, with the result still cancelled.
        if (closeEditorPanel(false)) {
            finish();
        }
    }

    @Override
    public void requestSignIn() {
        if (!App.hasSelection()) {
            signInManager.startSignInIntent();
        }
    }

    /**
     * Returns true once the image chooser has started; the pick comes back to onActivityResult
     * with code 2. Returns false, after a toast, when nothing can handle the request.
     */
    @Override
    public boolean pickImage() {
        try {
            startActivityForResult(
                    Intent.createChooser(
                            new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                            getString(R.string.effect_background_image_select)),
                    2);
            return true;
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.msg_install_file_explorer, Toast.LENGTH_LONG).show();
        }
        return false;
    }

    @Override
    public void onFeedSelected(Feed feed) {
        // The feed is only stored here; the preview shows it on the next showItem.
        this.feed = feed;
    }

    @Override
    public void requestFontImport() {
        // Where runtime permissions do not apply, the picker opens at once. When the check returns
        // -1, a dialog leads to the app's settings page. Otherwise, permission is requested with
        // code 91 and the picker opens from onRequestPermissionsResult; a false return from
        // requestPermission shows a failure toast.
        if (PermissionHelper.needsRuntimePermission()) {
            if (PermissionHelper.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == -1) {
                // Permission was denied before: send the user to the app's system settings.
                DialogUtils.showMessageResWithListener(this, R.string.msg_need_permissions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
            } else if (!PermissionHelper.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 91)) {
                Toast.makeText(this, R.string.msg_font_import_failed, Toast.LENGTH_SHORT).show();
            }
        } else {
            openFontPicker();
        }
    }

    @Override
    public void onBackPressed() {
        // Same rule as cancel: an open editor panel absorbs the press.
        if (closeEditorPanel(false)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.widget_verse_configure_activity);
        // Fills the @BindView fields and click handlers; everything below depends on them.
        ButterKnife.bind(this);

        setTitle(R.string.app_name);

        // Find the widgetId
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Set the result to CANCELED. This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED, resultIntent);

        // signInManager must exist before onStart and onResume use it. setupPager must run before
        // loadPreview, which reads style and pagerAdapter.
        signInManager = new SignInManager(this, this);
        setupPager();
        loadPreview();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first permission in the result is checked. The picker opens when
        // PermissionHelper reports 1 for it; an interrupted request comes back empty.
        if (permissions.length > 0 && PermissionHelper.checkPermission(this, permissions[0]) == 1) {
            openFontPicker();
        } else {
            Toast.makeText(this, R.string.msg_font_import_failed, Toast.LENGTH_SHORT).show();
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        signInManager.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sign-in is attempted on every onStart, and its callbacks reload the fonts.
        signInManager.signIn();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with code 2012 go straight to signInManager, ahead of the RESULT_OK check.
        if (requestCode == 2012) {
            signInManager.onActivityResult(requestCode, requestCode, data);
            return;
        }
        // Results that are not RESULT_OK are passed on untouched.
        if (resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        Uri fileUri = data.getData();
        if (fileUri == null) {
            return;
        }
        // The URI path is used only for its last segment, as the destination file name; a path
        // ending in x.ttf gives x.ttf.
        File file = new File(fileUri.getPath());
        if (requestCode == 1) {
            // Font import copies the file into BookPaths.getCustomDir() under that name, replacing
            // any file already there, then checks the copy by loading it as a Typeface.
            int messageResId = R.string.msg_font_import_failed;
            try {
                FileInputStream fileInputStream = (FileInputStream) getContentResolver().openInputStream(data.getData());

                File destinationFile = new File(BookPaths.getCustomDir(), file.getName());

                FileOutputStream fileOutputStream = new FileOutputStream(destinationFile);
                FileUtils.copyStream(fileInputStream, fileOutputStream, null);

                // A copy that gives no Typeface of its own is deleted: newer systems answer a file
                // that is not a font with the default Typeface, older ones throw, which lands in
                // the catch below.
                Typeface typeface = Typeface.createFromFile(destinationFile);
                if (typeface == null || typeface == Typeface.DEFAULT) {
                    destinationFile.delete();
                    Toast.makeText(this, R.string.msg_font_import_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                // A valid font is selected on the fonts page.
                fontsLayout.selectFont(new FileFont(destinationFile, 0, 0));
                return;
            } catch (Exception ex) {
                timber.log.Timber.e(ex);
                Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (requestCode == 2) {
            // Image import copies the file into the cache directory, then decodes only its bounds,
            // which reads the size without loading pixels.
            int messageResId = R.string.msg_image_import_failed;
            try {
                FileInputStream fileInputStream = (FileInputStream) getContentResolver().openInputStream(data.getData());

                File destinationFile = new File(BookPaths.getCacheDirectory(), file.getName());

                FileOutputStream fileOutputStream = new FileOutputStream(destinationFile);
                FileUtils.copyStream(fileInputStream, fileOutputStream, null);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(destinationFile.getPath(), options);
                // BitmapFactory sets the out sizes to -1 when the file cannot be decoded, for
                // example a text file renamed .png, so such a copy is removed.
                if (options.outWidth <= 0 || options.outHeight <= 0) {
                    destinationFile.delete();
                    Toast.makeText(this, R.string.msg_image_import_failed, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (backgroundEditor != null) {
                    backgroundEditor.onFilePicked(destinationFile);
                }
                return;
            } catch (Exception ex) {
                timber.log.Timber.e(ex);
                Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }

    @OnClick(R.id.save)
    public void saveClicked(View v) {
        // With the editor panel open, the first save only dismisses it and the next press saves. A
        // failed savePreset keeps the screen open, with its result still cancelled.
        if (closeEditorPanel(true)) {
            if (!ShapeStyle.savePreset(style, widgetId)) {
                Toast.makeText(this, "Unable to save", Toast.LENGTH_SHORT).show();
                return;
            }
            // The widget is refreshed before finishing, using the feed chosen on this screen.
            updateWidget(this, widgetId, style, feed);
            finishWithResult();
        }
    }

    /**
     * Declaration order sets each tab's pager position from 0 to 4, and instantiateItem matches
     * pages by those numbers. Reordering the tabs here needs the same change there.
     */
    private enum ActivityTab {
        FEEDS(R.string.feeds, R.layout.widget_verse_configure_feeds),
        PRESETS(R.string.presets, R.layout.widget_verse_configure_presets),
        FONTS(R.string.fonts, R.layout.widget_verse_configure_fonts),
        EFFECTS(R.string.effects, R.layout.widget_verse_configure_effects),
        HISTORY(R.string.history, R.layout.widget_verse_configure_history);

        private int titleRes;
        private int layoutRes;

        ActivityTab(int titleRes, int layoutRes) {
            this.titleRes = titleRes;
            this.layoutRes = layoutRes;
        }

        public int getLayoutId() {
            return layoutRes;
        }

        public int getTitleId() {
            return titleRes;
        }
    }

    /**
     * Builds each page at most once and caches its view; the setup wiring runs only on that first
     * build.
     */
    private static class TabPagerAdapter extends PagerAdapter {
        final ActivityTab[] tabs = ActivityTab.values();
        private WidgetVerseConfigureActivity activity;
        /**
         * One slot per tab; a null slot means the page has not been built.
         */
        private View[] pageViews = new View[tabs.length];
        private ShapeStyle style;

        TabPagerAdapter(WidgetVerseConfigureActivity activity, ShapeStyle style) {
            this.activity = activity;
            this.style = style;
        }

        /**
         * Builds missing pages without a container, so they are wired up but not attached until
         * the pager asks for them.
         */
        private void preloadPages() {
            for (int position = 0; position < pageViews.length; position++) {
                if (pageViews[position] == null) {
                    instantiateItem(null, position);
                }
            }
        }

        /**
         * The effects page also serves as the background editor, which is how onActivityResult and
         * closeEditorPanel reach it.
         */
        private void setupEffectsPage(View view) {
            EffectsLayout layout = (EffectsLayout) view;
            layout.setEffectsListener(activity);
            activity.registerLayout(layout);
            activity.setBackgroundEditor(layout);
            layout.onItemPicked(style);
        }

        private void setupFeedsPage(View view) {
            FeedsLayout layout = (FeedsLayout) view;
            layout.setEffectsListener(activity);
            layout.setFeedsLayoutListener(activity);
            activity.registerLayout(layout);
            layout.onItemPicked(style);
            // The feeds page starts loading feeds as soon as it is built.
            layout.loadFeeds();
        }

        private void setupFontsPage(View view) {
            FontsLayout layout = (FontsLayout) view;
            layout.setEffectsListener(activity);
            layout.setFontsListener(activity);
            activity.registerLayout(layout);
            // Registering the fonts page lets loadFonts proceed; until then it returns early.
            activity.setFontsLayout(layout);
            layout.onItemPicked(style);
        }

        private void setupHistoryPage(View view) {
            PresetHistoryLayout layout = (PresetHistoryLayout) view;
            layout.setEffectsListener(activity);
            layout.onItemPicked(style);
            activity.registerLayout(layout);
        }

        private void setupPresetsPage(View view) {
            PresetAppLayout layout = (PresetAppLayout) view;
            layout.setEffectsListener(activity);
            layout.onItemPicked(style);
            activity.registerLayout(layout);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view. The cached instance in pageViews is reused later, so setup
            // is not repeated.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return tabs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            ActivityTab tab = tabs[position];
            return activity.getString(tab.getTitleId());
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A cached view is returned as it is; a new one is inflated unattached and wired
            // according to its position.
            View view = pageViews[position];
            if (pageViews[position] == null) {
                ActivityTab tab = tabs[position];
                view = LayoutInflater.from(activity).inflate(tab.getLayoutId(), container, false);
                pageViews[position] = view;

                if (position == 0) { // Feeds
                    setupFeedsPage(view);
                } else if (position == 1) { // Presets
                    setupPresetsPage(view);
                } else if (position == 2) { // Fonts
                    setupFontsPage(view);
                } else if (position == 3) { // Effects
                    setupEffectsPage(view);
                } else if (position == 4) { // History
                    setupHistoryPage(view);
                }
            }
            // The view is attached only when a container is given and it has no parent. Preloaded
            // or retained views are therefore added once, since adding a view that already has a
            // parent would throw.
            if (container != null && view.getParent() == null) {
                container.addView(view);
            }
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own view, as instantiateItem returns the view.
            return view == object;
        }

        /**
         * Called from showItem so that pages built later start from the latest style.
         */
        void setStyle(ShapeStyle style) {
            this.style = style;
        }
    }
}
