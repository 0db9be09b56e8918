/*
 * A preference-header settings screen that adds its own toolbar, limits which fragments may load,
 * and wraps the header list in a custom adapter. It also hosts its fragments: registered
 * back-press listeners get the first chance to consume Back, and the FileResultListener attached
 * through attachListener receives images picked via pickImage once they are copied into the book
 * cache directory and shown to decode. onBuildHeaders keeps the header list in a static field that
 * setListAdapter builds its adapter from, and onResume may recreate the activity when the theme
 * has changed.
 */
package com.talvovo.devotion.ui.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.talvovo.devotion.R;
import com.talvovo.devotion.adapters.PreferenceHeaderAdapter;
import com.talvovo.devotion.ui.activities.base.AppCompatPreferenceActivity;
import com.talvovo.devotion.ui.fragments.FeedPreferencesFragment;
import com.talvovo.devotion.ui.fragments.NotificationPreferencesFragment;
import com.talvovo.devotion.ui.fragments.SetContributePreferenceFragment;
import com.talvovo.devotion.ui.fragments.SetCreditPreferenceFragment;
import com.talvovo.devotion.ui.fragments.SetGeneralPreferenceFragment;
import com.talvovo.devotion.ui.fragments.SetThemePreferenceFragment;
import com.talvovo.devotion.ui.views.FilePickerHost;
import com.talvovo.devotion.ui.views.FileResultListener;
import com.talvovo.devotion.ui.views.ReadinessCheck;
import com.talvovo.devotion.util.BookPaths;
import com.talvovo.devotion.util.FileUtils;
import com.talvovo.devotion.util.OrientationUtils;
import com.talvovo.devotion.util.ThemeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppCompatPreferenceActivity implements BackPressRegistry, ReadinessCheck, FilePickerHost {

    /**
     * Written by onBuildHeaders and read by setListAdapter; being static, it is shared by every
     * instance.
     */
    private static List<Header> headers;

    /**
     * Listeners are asked in registration order, and the first that returns true stops the rest.
     */
    List<BackPressListener> listeners = new ArrayList<>();

    /**
     * Only one file listener is kept; attaching another replaces the previous one.
     */
    FileResultListener backgroundView;
    Handler handler = new Handler();

    /**
     * Inserts a toolbar wrapped in an AppBarLayout at index 0 of the content root's first child,
     * so it sits above the existing views. It needs the content view, which is why onCreate calls
     * it after super.onCreate.
     */
    private void setupToolbar() {
        Toolbar toolbar = new Toolbar(this);
        AppBarLayout appBar = new AppBarLayout(this);
        appBar.addView(toolbar);
        ViewGroup root = findViewById(android.R.id.content);
        ViewGroup rootChild = (ViewGroup) root.getChildAt(0);
        rootChild.addView(appBar, 0);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void addBackPressListener(BackPressListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeBackPressListener(BackPressListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void attachListener(FileResultListener listener) {
        this.backgroundView = listener;
    }

    /**
     * The host opens the image picker here. It returns false only when no picker
     * exists, and the result arrives in onActivityResult with code 1.
     */
    @Override
    public boolean pickImage() {
        try {
            Intent chooserIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            String pickTitle = this.getString(R.string.effect_background_image_select);

            startActivityForResult(Intent.createChooser(chooserIntent, pickTitle), 1);
            return true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.msg_install_file_explorer, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only PreferenceFragment and the six listed fragments may be loaded; any other name
        // returns false.
        return PreferenceFragment.class.getName().equals(fragmentName) || fragmentName.equals(
                SetGeneralPreferenceFragment.class.getName()) || fragmentName.equals(
                NotificationPreferencesFragment.class.getName()) || fragmentName.equals(
                SetThemePreferenceFragment.class.getName()) || fragmentName.equals(
                FeedPreferencesFragment.class.getName()) || fragmentName.equals(
                SetContributePreferenceFragment.class.getName())
                || fragmentName.equals(SetCreditPreferenceFragment.class.getName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results go to super unchanged; a successful pick with code 1 is handled here and
        // not passed on.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (requestCode == 1) {
            Uri uri = data.getData();
            File file = new File(uri.getPath());

            try {
                FileInputStream inputStream = (FileInputStream) this.getContentResolver().openInputStream(data.getData());
                File imageFile = new File(BookPaths.getCacheDirectory(), file.getName());

                FileUtils.copyStream(inputStream, new FileOutputStream(imageFile), null);

                // Only read the image bounds to check that the copy is a decodable image
                BitmapFactory.Options options = new BitmapFactory.Options();

                // Only the bounds are decoded, so no pixel memory is allocated; a non-positive
                // width or height means the file is not a decodable image and the copy is deleted.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imageFile.getPath(), options);

                if (options.outWidth > 0 && options.outHeight > 0) {
                    if (backgroundView != null) backgroundView.onFilePicked(imageFile);
                } else {
                    imageFile.delete();

                    Toast.makeText(this, R.string.msg_image_import_failed, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                timber.log.Timber.e(e);
                Toast.makeText(this, R.string.msg_image_import_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the default handling and fade only when no listener consumes it.
        for (BackPressListener listener : this.listeners) {
            if (listener.onBackPressed()) {
                return;
            }
        }

        super.onBackPressed();

        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> inTarget) {
        // The loaded list is also stored for setListAdapter, which replaces the framework's
        // adapter with one built from it.
        loadHeadersFromResource(R.xml.pref_headers, inTarget);

        headers = inTarget;

        View label = this.findViewById(android.R.id.title);

        if (label == null) return;

        Class<?> labelClass = label.getClass();

        // Tint the title through its private text color field
        try {
            int color = ThemeUtils.getThemeColor(this, R.attr.colorIcon);
            // getDeclaredField looks only at the label's own class; if the field is absent or
            // cannot be written, the exception is logged and the title keeps its color.
            Field textColor = labelClass.getDeclaredField("mTextColor");

            textColor.setAccessible(true);
            textColor.setInt(label, color);
        } catch (Exception e) {
            timber.log.Timber.e(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyThemeNoActionBar(this);
        super.onCreate(savedInstanceState);
        super.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        this.setupToolbar();
    }

    @Override
    public boolean onIsMultiPane() {
        // Two panes are used on large screens or in landscape.
        return OrientationUtils.isLargeScreen() || OrientationUtils.isLandscape();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        boolean result = super.onMenuItemSelected(featureId, item);

        if (id == android.R.id.home) {
            // If super did not handle Up, navigates to the parent; either way the home item is
            // reported as handled.
            if (!result) androidx.core.app.NavUtils.navigateUpFromSameTask(this);
            result = true;
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Skips the theme check when the parent is itself a SettingsActivity, so only the outer
        // instance recreates.
        if (!(this.getParent() instanceof SettingsActivity))
            ThemeUtils.recreateIfThemeChanged(this, handler, true);
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        // Any non-null adapter from the framework is swapped for a PreferenceHeaderAdapter over
        // the stored headers; null still clears the list.
        super.setListAdapter(adapter == null ? null : new PreferenceHeaderAdapter(this, headers));
    }
}
