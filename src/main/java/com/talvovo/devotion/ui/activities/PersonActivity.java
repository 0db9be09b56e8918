/*
 * Shows one person entry (a Passage) with its references and lets the user move on to related
 * people, keeping a back stack of the entries visited. Launch extras or a saved bundle fill a
 * PersonState, and onCreate closes the screen unless book metadata and verses are present. On a
 * fresh launch it loads the person given by the "pId" extra on a background task; after recreation
 * it redraws the top of the saved history. Each loaded passage is pushed onto the history and
 * drawn by updateContent, and back pops one entry at a time until none remain, then leaves the
 * activity.
 */
package com.talvovo.devotion.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.data.genealogy.Passage;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.data.reader.CrossRefVerseRange;
import com.talvovo.devotion.data.reader.Verse;
import com.talvovo.devotion.data.reader.VerseMeta;
import com.talvovo.devotion.data.settings.AppPrefs;
import com.talvovo.devotion.database.PersonPlaceDao;
import com.talvovo.devotion.util.BitmapUtils;
import com.talvovo.devotion.util.OrientationUtils;
import com.talvovo.devotion.util.ThemeUtils;
import com.talvovo.devotion.ui.cards.PersonView;
import com.talvovo.devotion.ui.views.PersonRefsView;
import com.talvovo.views.progress.ProgressView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class PersonActivity extends AppCompatActivity implements ThemeUtils.ThemeHost, PersonView.PersonListener, PersonRefsView.Callback {

    private CardView personBar;
    private PersonView personView;
    private PersonRefsView personRefsView;
    ProgressView progressView;
    private ImageView wallpaperView;
    private Handler handler = new Handler();
    private String wallpaperName;
    private PersonState state;
    private AppBarLayout appBarLayout;

    /**
     * Prefers the view that holds focus as the target for system UI flags, and falls back to the
     * window's decor view when nothing is focused.
     */
    private View getFocusedOrDecorView() {
        return getWindow().getCurrentFocus() != null ? getWindow().getCurrentFocus() : getWindow().getDecorView();
    }

    /**
     * On first creation the state comes from the launch extras; after recreation it comes from the
     * "state" parcelable, history included. The "pId" extra is not copied into the state, so it is
     * read again from the intent in onCreate.
     */
    private boolean restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            state = new PersonState();
            state.title = intent.getStringExtra("title");
            state.bookMeta = intent.getParcelableExtra("mm");
            state.bookMetas = intent.getParcelableArrayListExtra("bookMetas");
            state.verses = intent.getParcelableArrayListExtra("verses");
            state.fullscreen = intent.getBooleanExtra("fs", false);
        } else {
            state = savedInstanceState.getParcelable("state");
        }
        // Returns true only when the book meta is set and both the book list and the verse list
        // are non-empty; for example, an intent with an empty "verses" list returns false and
        // onCreate finishes before any view is touched.
        return state != null && state.bookMeta != null && state.bookMetas != null && state.bookMetas.size() > 0 && state.verses != null && state.verses.size() > 0;
    }

    private void initViews() {
        wallpaperView = findViewById(R.id.wallpaper);
        wallpaperView.setKeepScreenOn(AppPrefs.ReaderPrefs.isGeneralScreenOn());
        CoordinatorLayout coordinatorLayout = findViewById(R.id.coordinator_layout);
        appBarLayout = findViewById(R.id.app_bar);
        personBar = findViewById(R.id.person_bar);
        // Close ends the activity at once whatever the history holds, while the back button below
        // steps back through the history first.
        personBar.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        personBar.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        personView = findViewById(R.id.person_view);
        personView.setCallback(this);
        personRefsView = findViewById(R.id.person_ref_view);
        personRefsView.setCallback(this);
        // Only portrait gets the toolbar icons and a listener on the down button, which collapses
        // the app bar with animation; in landscape the down button gets no listener.
        if (OrientationUtils.isPortrait()) {
            personRefsView.setToolBarIcons(View.VISIBLE);
            personBar.findViewById(R.id.down).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appBarLayout.setExpanded(false, true);
                }
            });
        } else {
            personRefsView.setToolBarIcons(View.GONE);
        }
        progressView = findViewById(R.id.progress);
        // The toolbars stay hidden until updateContent has a passage to draw, so a failed first
        // load leaves them hidden.
        setToolBarsVisibility(View.GONE);
    }

    /**
     * Draws the passage on top of the history and does nothing when the history is empty. Calling
     * onUpClicked scrolls the references list to the top and expands the app bar, so every newly
     * shown person starts from the top.
     */
    private void updateContent() {
        Passage passage = state.peekHistory();
        if (passage != null) {
            personView.setData(passage);
            personRefsView.setBooks(state.bookMetas, passage.segments);
            setToolBarsVisibility(View.VISIBLE);
            onUpClicked();
        }
    }

    private void setToolBarsVisibility(int visibility) {
        personBar.setVisibility(visibility);
        personRefsView.setToolBars(visibility);
    }

    /**
     * Builds the launch intent. The verses list must be non-null and non-empty because the title
     * is taken from its first element, and the id must be positive or onCreate finishes.
     */
    public static void start(Context context, long id, BookMeta bookMeta, ArrayList<BookMeta> bookMetas, ArrayList<Verse> verses, boolean fullscreen) {
        Intent starter = new Intent(context, PersonActivity.class);
        starter.putExtra("pId", id);
        starter.putExtra("mm", bookMeta);
        starter.putParcelableArrayListExtra("bookMetas", bookMetas);
        starter.putParcelableArrayListExtra("verses", verses);
        starter.putExtra("fs", fullscreen);
        starter.putExtra("title", verses.get(0).getTitle());
        context.startActivity(starter);
    }

    /**
     * Reads the fullscreen flag that came from the "fs" extra; it runs on every window focus
     * change, so the flags are set again whenever the window regains focus.
     */
    private void applyImmersiveMode() {
        if (state.fullscreen) {
            enterImmersiveMode();
        } else {
            exitImmersiveMode();
        }
    }

    public void showLoading() {
        progressView.setRefreshing(true);
    }

    /**
     * Wallpaper work is posted to the handler, which was created on the thread that built the
     * activity. A null file clears the wallpaper; otherwise the image is decoded using the
     * screen's width and height in dp and rotated to its EXIF orientation before it is shown.
     */
    @Override
    public void onThemeApplied(final String themeName, final File absoluteFile) {
        this.wallpaperName = themeName;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (absoluteFile == null) {
                    wallpaperView.setImageDrawable(null);
                } else {
                    Resources resources = getResources();
                    Configuration config = resources.getConfiguration();
                    Bitmap originalBitmap = BitmapUtils.decodeSampledBitmap(absoluteFile, config.screenWidthDp, config.screenHeightDp);
                    Bitmap rotatedBitmap = BitmapUtils.rotateBitmap(originalBitmap, BitmapUtils.readExifOrientation(absoluteFile));
                    BitmapDrawable drawable = new BitmapDrawable(resources, rotatedBitmap);
                    wallpaperView.setImageDrawable(drawable);
                }
            }
        });
    }

    public void hideLoading() {
        progressView.setRefreshing(false);
    }

    @Override
    public void onChildSelected(long id) {
        new LoadPersonTask(this, id).execute();
    }

    /**
     * Uses three tiers. KitKat and newer get sticky immersive mode, API levels above Jelly Bean
     * but below KitKat get fullscreen with hidden navigation but no sticky flag, and older levels
     * only hide the navigation bar.
     */
    public void enterImmersiveMode() {
        View decorView = getFocusedOrDecorView();
        if (decorView == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    public void onUpClicked() {
        // The null check covers calls made before initViews has set appBarLayout.
        if (appBarLayout != null) {
            personRefsView.getNestedScrollingView().scrollToPosition(0);
            appBarLayout.setExpanded(true, true);
        }
    }

    public void exitImmersiveMode() {
        View decorView = getFocusedOrDecorView();
        if (decorView == null) return;
        // Clears every system UI flag, bringing the status and navigation bars back.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    @Override
    public void onCrossRefOpened(BookMeta meta, CrossRefVerseRange cross) {
        // Opens the cross-referenced verse in WordActivity with the key of the book meta that was
        // passed in.
        WordActivity.open(this, cross.getBookCode(), cross.getChapter(), cross.getVerse(), meta.key);
    }

    @Override
    public String getThemeName() {
        return wallpaperName;
    }

    public void loadWallpaper() {
        ThemeUtils.recreateIfThemeChanged(this, handler, false);
    }

    @Override
    public void onBackPressed() {
        // Pops the entry being shown. If another remains it is redrawn at once with no database
        // work, since the history already holds the loaded Passage; otherwise the default back
        // handling leaves the screen.
        state.popHistory();
        if (state.hasHistory()) {
            showLoading();
            updateContent();
            hideLoading();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the inflated views pick it up.
        ThemeUtils.applyThemeNoActionBar(this);
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        super.setContentView(R.layout.person_activity);
        // The return after finish keeps initViews from running on a null or incomplete state.
        if (!restoreState(savedInstanceState)) {
            finish();
            return;
        }
        initViews();
        // An empty history means a fresh launch; "pId" defaults to 0 when absent, and any id not
        // above 0 closes the screen. A restored history is simply redrawn.
        if (!state.hasHistory()) {
            long personId = getIntent().getLongExtra("pId", 0);
            if (personId > 0) {
                new LoadPersonTask(this, personId).execute();
            } else {
                finish();
            }
        } else {
            updateContent();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadWallpaper();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the whole state, history included, lets recreation redraw without querying the
        // database again.
        outState.putParcelable("state", state);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        applyImmersiveMode();
    }

    /**
     * Loads a person's Passage off the main thread. The activity is held weakly so the task does
     * not keep a destroyed screen alive, and the book meta and book list are copied in the
     * constructor on the main thread, so the background step does not read the activity.
     * onPreExecute shows the spinner, and onPostExecute pushes and draws a non-null result and
     * then hides the spinner in both cases.
     */
    private static class LoadPersonTask extends AsyncTask<Void, Void, Passage> {
        private final WeakReference<PersonActivity> activityRef;
        private final long personId;
        private final BookMeta book;
        private ArrayList<BookMeta> bookMetas;

        LoadPersonTask(PersonActivity activity, long personId) {
            activityRef = new WeakReference<>(activity);
            this.personId = personId;
            book = activity.state.bookMeta;
            bookMetas = activity.state.bookMetas;
        }

        @Override
        protected Passage doInBackground(Void... args) {
            if (book == null) {
                return null;
            }
            PersonPlaceDao dao = App.getAnalytics().personPlaceDao(book);
            // A missing book or DAO yields null, and onPostExecute then pushes nothing.
            return dao == null ? null : dao.getPersonTree(bookMetas, personId);
        }

        @Override
        protected void onPostExecute(Passage passage) {
            PersonActivity activity = activityRef.get();
            if (activity != null) {
                if (passage != null) {
                    activity.state.pushHistory(passage);
                    activity.updateContent();
                }
                activity.hideLoading();
            }
        }

        @Override
        protected void onPreExecute() {
            PersonActivity activity = activityRef.get();
            if (activity != null) {
                activity.showLoading();
            }
        }
    }

    @Override
    public void onVerseSelected(int pos) {
        // The position is turned into book, chapter and verse by VerseMeta.from, and the first
        // book meta's key is used, which restoreState guarantees exists.
        VerseMeta meta = VerseMeta.from(pos);
        WordActivity.open(this, meta.getBookCode(), meta.getChapter(), meta.getVerse(), state.bookMetas.get(0).key);
    }

    /**
     * Holds everything the screen needs to survive recreation. The history list is a stack whose
     * last element is the passage on screen; the parcel constructor must read fields in exactly
     * the order writeToParcel writes them, or each field receives the wrong data.
     */
    static class PersonState implements Parcelable {
        public static final Parcelable.Creator<PersonState> CREATOR = new Parcelable.Creator<PersonState>() {

            @Override
            public PersonState createFromParcel(Parcel source) {
                return new PersonState(source);
            }

            @Override
            public PersonState[] newArray(int size) {
                return new PersonState[size];
            }
        };

        private String title;
        private ArrayList<Passage> history = new ArrayList<>();
        private BookMeta bookMeta;
        private ArrayList<BookMeta> bookMetas;
        private ArrayList<Verse> verses;
        private boolean fullscreen;

        private PersonState() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        boolean hasHistory() {
            return history.size() > 0;
        }

        Passage peekHistory() {
            // Peek and pop return null on an empty history instead of throwing.
            return history.size() > 0 ? history.get(history.size() - 1) : null;
        }

        Passage popHistory() {
            return history.size() > 0 ? history.remove(history.size() - 1) : null;
        }

        void pushHistory(Passage element) {
            history.add(element);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeTypedList(history);
            dest.writeParcelable(bookMeta, flags);
            dest.writeTypedList(bookMetas);
            dest.writeTypedList(verses);
            // The boolean is stored as 1 or 0 and read back as true only for 1.
            dest.writeInt(fullscreen ? 1 : 0);
        }

        private PersonState(Parcel in) {
            title = in.readString();
            history = in.createTypedArrayList(Passage.CREATOR);
            bookMeta = in.readParcelable(BookMeta.class.getClassLoader());
            bookMetas = in.createTypedArrayList(BookMeta.CREATOR);
            verses = in.createTypedArrayList(Verse.CREATOR);
            fullscreen = in.readInt() == 1;
        }
    }
}
