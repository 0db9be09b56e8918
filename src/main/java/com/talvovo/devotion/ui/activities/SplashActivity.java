/*
 * Entry screen that ensures the bundled KJV book file exists before the main screen opens. If
 * BookMeta.getKJV() reports it available, main opens at once; otherwise the splash layout is shown
 * and a background task copies the file out of assets, then hides the spinner and opens main. The
 * splash finishes right after starting main.
 */
package com.talvovo.devotion.ui.activities;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.talvovo.devotion.R;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.util.AssetUtils;
import com.talvovo.devotion.util.BookPaths;
import com.talvovo.devotion.util.ThemeUtils;
import com.talvovo.views.progress.ProgressView;

import java.io.File;

import timber.log.Timber;
import java.lang.ref.WeakReference;

public final class SplashActivity extends AppCompatActivity {

    private ProgressView progressView;

    private void bindViews() {
        progressView = findViewById(R.id.progress);
    }

    private void openMain() {
        // Finishing after starting main keeps Back from returning to the splash.
        MainActivity.start(this, 2);
        finish();
    }

    public void showLoading() {
        progressView.setRefreshing(true);
    }

    public void hideLoading() {
        progressView.setRefreshing(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        super.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyThemeNoActionBar(this);

        super.onCreate(savedInstanceState);
        super.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        BookMeta bookMeta = BookMeta.getKJV();

        if (!bookMeta.available()) {
            // The layout and progress view are bound only on this branch, the only one that runs
            // the copy task that uses them.
            super.setContentView(R.layout.splash_activity);

            this.bindViews();
            new BibleDownloadTask(this).execute();
        } else {
            this.openMain();
        }
    }

    /**
     * Holds the activity weakly so the task does not keep it alive; if it is gone by
     * onPostExecute, main is not opened.
     */
    private static class BibleDownloadTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<SplashActivity> activityRef;

        BibleDownloadTask(SplashActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // copy the kjv bible file if it is not available yet
                BookMeta kjv = BookMeta.getKJV();
                // Availability is checked again on the background thread, so an already present
                // file is not copied.
                if (!kjv.available()) {
                    File destinationDir = BookPaths.getBookTypeDir(kjv);
                    String filename = BookPaths.getBookRelativePath(kjv);
                    // The asset path is bibles/ plus the book's relative path, and the copy keeps
                    // that same relative path as its file name inside the book type directory.
                    AssetUtils.copyAssetToFile("bibles/" + filename, destinationDir.getAbsolutePath(), filename);
                }
            } catch (Exception e) {
                // A failed copy is logged, and main still opens afterwards.
                Timber.e(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            SplashActivity activity = activityRef.get();

            if (activity != null) {
                activity.hideLoading();
                activity.openMain();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            SplashActivity activity = activityRef.get();
            if (activity != null) activity.showLoading();
        }
    }
}
