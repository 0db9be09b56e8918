/*
 * Provides a screen that pushes seed content to Firebase. Each seed button clears the status and
 * opens a system file picker, and the picker's request code (1 to 5) decides in onActivityResult
 * what happens to the picked file. JSON picks are read through the content resolver, parsed with
 * Gson into GraceFont, BookMeta or FeedEntry, and written to Realtime Database under "fonts",
 * "bookMetas" or "feeds", keyed by the object's key; a font file pick is uploaded to Storage
 * instead. Every write reports through onSeedError and onSeedSuccess, which share the hasError
 * flag so that a success arriving after an error does not replace the error on the status line.
 * SignInManager calls back into the SignInCallback methods here to drive the progress view and the
 * session button label, while onResume asks for storage permissions again whenever they are
 * missing.
 */
package com.talvovo.devotion.ui.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;
import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.auth.SignInCallback;
import com.talvovo.devotion.auth.SignInManager;
import com.talvovo.devotion.data.feeds.FeedEntry;
import com.talvovo.devotion.data.fonts.GraceFont;
import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.people.importer.AsyncJobTask;
import com.talvovo.devotion.people.importer.AsyncWorkTask;
import com.talvovo.devotion.people.importer.PersonImporter;
import com.talvovo.devotion.util.FileUtils;
import com.talvovo.devotion.util.ThemeUtils;
import com.talvovo.views.progress.ProgressView;

import timber.log.Timber;

public class SeederActivity extends AppCompatActivity implements SignInCallback, View.OnClickListener {

    /**
     * Both storage permissions are checked and requested together; checkPermissions counts the set
     * as granted only when every entry is granted.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private TextView statusView;
    private ProgressView progressView;
    private Button sessionButton;
    private SignInManager signInManager;

    /**
     * Non-null while an import started from the macro button is held; the macro button toggles it,
     * cancelling and clearing it on the next press. The other two tasks are only cancelled in
     * onPause here.
     */
    public PersonImporter.ImportTask macroTask;
    public AsyncWorkTask downloadTask;
    public AsyncJobTask uploadTask;

    /**
     * Set by onSeedError and reset only by clearStatus, which each seed button calls before
     * opening its picker, so the flag covers exactly the current seed attempt.
     */
    private boolean hasError;

    /**
     * The dialog shown when storage is denied for good. No new request is made while it is up.
     */
    private AlertDialog settingsDialog;

    /**
     * Below API 23 permissions are granted at install time, so nothing is requested.
     */
    private void requestPermissionsIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ensurePermissions();
    }

    /**
     * Returns (granted, shouldShowRationale). Below API 23 it is always (true, false). Otherwise
     * granted is true only if every permission is granted, and rationale is true if any missing
     * one wants a rationale; e.g. READ missing with rationale true and WRITE missing with
     * rationale false gives (false, true).
     */
    private Pair<Boolean, Boolean> checkPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return new Pair<>(true, false);

        boolean isGranted = true;
        boolean shouldShowRationale = false;

        for (String permission : PERMISSIONS) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // The |= makes a single missing permission that wants a rationale enough to set
                // the flag.
                shouldShowRationale |= shouldShowRequestPermissionRationale(permission);
                isGranted = false;
            }
        }

        return new Pair<>(isGranted, shouldShowRationale);
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The screen stays on while this activity's toolbar is attached and visible.
        toolbar.setKeepScreenOn(true);

        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        statusView = findViewById(R.id.status);
        progressView = findViewById(R.id.progress);
        sessionButton = findViewById(R.id.session);
        // The activity itself handles clicks for the session, macro and five seed buttons; onClick
        // dispatches on the view id.
        sessionButton.setOnClickListener(this);

        findViewById(R.id.macro).setOnClickListener(this);
        findViewById(R.id.seed_font_meta).setOnClickListener(this);
        findViewById(R.id.seed_font).setOnClickListener(this);
        findViewById(R.id.seed_book_meta).setOnClickListener(this);
        findViewById(R.id.seed_book).setOnClickListener(this);
        findViewById(R.id.seed_feed).setOnClickListener(this);
    }

    /**
     * Maps a picker id to a chooser title and launches the chooser with that id as request code,
     * which onActivityResult switches on. Ids outside 1 to 5 return without launching anything.
     */
    private void openFilePicker(int pickerId) {
        String title = null;

        if (pickerId == 5) title = "Select feed json";
        else if (pickerId == 4) title = "Select book db";
        else if (pickerId == 3) title = "Select book meta json";
        else if (pickerId == 2) title = "Select font(.ttf or .otf) file ";
        else if (pickerId == 1) title = "Select font json";
        else return;

        try {
            Intent intent = new Intent()
                    .setAction(Intent.ACTION_GET_CONTENT)
                    .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*");
            startActivityForResult(Intent.createChooser(intent, title), pickerId);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.msg_install_file_explorer, Toast.LENGTH_LONG).show();
        }
    }

    private void requestStoragePermissions() {
        // Request code 1 is the code onRequestPermissionsResult checks for.
        requestPermissions(PERMISSIONS, 1);
    }

    /**
     * Does nothing when already granted. If a rationale is due, shows an explanation first whose
     * OK requests and whose Cancel closes the activity; otherwise requests straight away.
     */
    private void ensurePermissions() {
        Pair<Boolean, Boolean> state = checkPermissions();

        boolean isGranted = state.first;
        boolean shouldShowRationale = state.second;

        if (!isGranted) {
            if (shouldShowRationale) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.msg_need_permissions)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestStoragePermissions();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .create()
                        .show();
            } else {
                requestStoragePermissions();
            }
        }
    }

    /**
     * Resets state before a new seed so an earlier error does not hide the next success message.
     */
    private void clearStatus() {
        hasError = false;
        setStatus("");
    }

    /**
     * Writes the whole BookMeta under bookMetas/<key>, replacing that node. Failure goes to
     * onSeedError; success shows a message only if no error was recorded since clearStatus.
     */
    private void seedBookMeta(BookMeta meta) {
        FirebaseDatabase.getInstance()
                .getReference("bookMetas")
                .child(meta.key)
                .setValue(meta)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        onSeedError(e);
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (hasError) return;
                        onSeedSuccess("Meta data seeding success!");
                    }
                });
    }

    /**
     * Same pattern as seedBookMeta, writing the FeedEntry under feeds/<key>.
     */
    private void seedFeed(FeedEntry feedEntry) {
        FirebaseDatabase.getInstance()
                .getReference("feeds")
                .child(feedEntry.key)
                .setValue(feedEntry)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        onSeedError(e);
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (hasError) return;
                        onSeedSuccess("Feed data seeding success!");
                    }
                });
    }

    /**
     * The path keeps only the picked file's name, as its provider gives it (the last URI segment when
     * it gives none). For example, a picked /sdcard/Download/Lora.ttf gives fonts/en/Lora.ttf, so
     * same-named files from different folders share one path.
     */
    private void seedFont(Uri uri) {
        String name = uri.getLastPathSegment();
        // A null or empty cursor leaves the last path segment as the name; try-with-resources
        // closes the cursor either way.
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        }
        UploadTask task = FirebaseStorage.getInstance()
                .getReference()
                .child(String.format("fonts/en/%s", name))
                .putFile(uri);
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                onSeedError(e);
            }
        });
        task.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot snapshot) {
                if (hasError) return;
                onSeedSuccess("Font seeding success!");
            }
        });
    }

    /**
     * Writes the GraceFont under fonts/<key> in the database; it shares its success message with
     * the file upload in seedFont.
     */
    private void seedFontMeta(GraceFont font) {
        FirebaseDatabase.getInstance()
                .getReference("fonts")
                .child(font.key)
                .setValue(font)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        onSeedError(e);
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (hasError) return;
                        onSeedSuccess("Font seeding success!");
                    }
                });
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, SeederActivity.class);
        context.startActivity(intent);
    }

    /**
     * The spinner runs only while sign-in is pending; every other callback stops it through
     * onSignInStarted.
     */
    @Override
    public void onSignInPending() {
        progressView.setRefreshing(true);
    }

    @Override
    public void onSignInStarted() {
        progressView.setRefreshing(false);
    }

    /**
     * Signing out and a sign-in error both stop the spinner and offer Sign In again.
     */
    @Override
    public void onSignedOut() {
        this.onSignInStarted();
        sessionButton.setText("Sign In");
    }

    @Override
    public void onSignInError() {
        this.onSignInStarted();
        sessionButton.setText("Sign In");
    }

    /**
     * The message stays on screen because later successes check hasError, which only clearStatus
     * resets.
     */
    void onSeedError(Exception error) {
        Timber.e(error);
        hasError = true;
        setStatus(error.getMessage());
    }

    /**
     * Every success is logged, including ones whose status message is suppressed by an earlier
     * error.
     */
    void onSeedSuccess(String message) {
        Timber.i(message);
        if (hasError) return;
        setStatus(message);
    }

    @Override
    public Boolean isActive() {
        return !isFinishing();
    }

    @Override
    public void onStateChanged() {
        if (!App.hasSelection()) this.signInManager.startSignInIntent();
    }

    @Override
    public void onSignInSucceeded() {
        this.onSignInStarted();
        sessionButton.setText("Sign Out");
    }

    public void setStatus(String status) {
        statusView.setText(status);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2012 belongs to the sign-in flow and goes to SignInManager before any pick
        // handling.
        if (requestCode == 2012) {
            signInManager.onActivityResult(requestCode, requestCode, data);
            return;
        }

        // Here requestCode is the pickerId passed to openFilePicker, 1 to 5. Every pick is read
        // through the content resolver.
        if (data != null) {
            // A cancelled pick returns null data or no URI, which falls straight through to super.
            Uri uri = data.getData();
            if (uri != null) {
                try {
                    if (requestCode == 1) {
                        // The whole file is read into a string before Gson parses it; malformed
                        // JSON throws and is reported through the catch below.
                        String json = FileUtils.readStreamText(getContentResolver().openInputStream(uri));
                        GraceFont font = new Gson().fromJson(json, GraceFont.class);

                        this.seedFontMeta(font);
                        return;
                    } else if (requestCode == 2) {
                        this.seedFont(uri);
                        return;
                    } else if (requestCode == 3) {
                        String json = FileUtils.readStreamText(getContentResolver().openInputStream(uri));
                        BookMeta bookMeta = new Gson().fromJson(json, BookMeta.class);

                        this.seedBookMeta(bookMeta);
                        return;
                    } else if (requestCode == 4) {
                        return;
                    } else if (requestCode == 5) {
                        String json = FileUtils.readStreamText(getContentResolver().openInputStream(uri));
                        FeedEntry feedEntry = new Gson().fromJson(json, FeedEntry.class);

                        this.seedFeed(feedEntry);
                        return;
                    }
                } catch (Exception e) {
                    onSeedError(e);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The fade override runs after super so the closing transition uses fades.
        super.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        // The macro button toggles: the first press creates and runs an import task, the next
        // cancels and drops it.
        if (id == R.id.macro) {
            if (macroTask != null) {
                macroTask.cancel(true);
                macroTask = null;
            } else {
                macroTask = new PersonImporter.ImportTask(this);
                macroTask.execute();
            }
        } else if (id == R.id.seed_font_meta) {
            clearStatus();
            openFilePicker(1);
        } else if (id == R.id.seed_font) {
            clearStatus();
            openFilePicker(2);
        } else if (id == R.id.seed_book_meta) {
            clearStatus();
            openFilePicker(3);
        } else if (id == R.id.seed_book) {
            clearStatus();
            openFilePicker(4);
        } else if (id == R.id.seed_feed) {
            clearStatus();
            openFilePicker(5);
        } else if (id == R.id.session) {
            // Signs out when App.hasSelection() is true, otherwise starts sign-in, so the button
            // label set by the callbacks matches the action.
            if (App.hasSelection()) signInManager.signOut();
            else signInManager.startSignInIntent();
        }
    }

    @SuppressLint("ShowToast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the window is created with it.
        ThemeUtils.applyThemeNoActionBar(this);

        super.onCreate(savedInstanceState);
        super.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        super.setContentView(R.layout.seeder_activity);

        // The sign-in manager is built before initViews, and onStart and onResume use it after
        // onCreate.
        signInManager = new SignInManager(this, this);

        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Tasks are cancelled only when the activity is finishing, so a pause for a picker or the
        // settings screen leaves them running.
        if (this.isFinishing()) {
            if (this.macroTask != null) this.macroTask.cancel(true);
            if (this.downloadTask != null) this.downloadTask.cancel(true);
            if (this.uploadTask != null) this.uploadTask.cancel(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // State is re-read from checkPermissions instead of from grantResults. A dialog appears
        // only when access is still missing and no rationale is due, meaning the system will not
        // show its own request again; a still-due rationale is handled by the next onResume.
        if (requestCode == 1) {
            Pair<Boolean, Boolean> state = checkPermissions();

            boolean isGranted = state.first;
            boolean shouldShowRationale = state.second;

            // Permanently denied: send the user to the app's system settings
            if (!isGranted && !shouldShowRationale) {
                settingsDialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.msg_need_permissions)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Posting defers the settings launch to a later pass of the main
                                // thread's message loop, after the dialog click has returned.
                                sessionButton.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Uri packageUri = Uri.fromParts("package", getPackageName(), null);
                                        Intent applicationDetailsSettingsIntent = new Intent();

                                        applicationDetailsSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        applicationDetailsSettingsIntent.setData(packageUri);

                                        startActivity(applicationDetailsSettingsIntent);
                                    }
                                });
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .create();
                settingsDialog.show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        signInManager.onResume();
        // Runs on every resume, so coming back from system settings with access still missing
        // prompts again. The resume that follows the request's own answer asks nothing while that
        // answer's settings dialog is up.
        if (settingsDialog == null || !settingsDialog.isShowing()) requestPermissionsIfNeeded();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Sign-in is attempted every time the activity starts.
        signInManager.signIn();
    }
}
