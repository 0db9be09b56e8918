// Stand-in for Firebase Storage's StorageReference: one object path in the bucket of FirebaseStorage. Uploads and
// download url look-ups (the https URL in the service's form) run on a background thread and complete their task
// on the main thread.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StorageReference {
    static final ExecutorService io = Executors.newSingleThreadExecutor();

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder full = new StringBuilder(path);
        for (String part : pathString.split("/")) {
            if (part.isEmpty()) continue;
            if (full.length() > 0) full.append('/');
            full.append(part);
        }
        return new StorageReference(storage, full.toString());
    }

    public String getPath() {
        return "/" + path;
    }

    private File file() {
        return new File(storage.bucket, path);
    }

    public UploadTask putFile(final Uri uri) {
        final UploadTask task = new UploadTask();
        io.execute(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = storage.context.getContentResolver().openInputStream(uri)) {
                    task.complete(store(in));
                } catch (Exception e) {
                    task.fail(e);
                }
            }
        });
        return task;
    }

    private UploadTask.TaskSnapshot store(InputStream in) throws IOException {
        if (in == null) throw new FileNotFoundException("Nothing to upload");
        File target = file();
        File dir = target.getParentFile();
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        copy(in, new FileOutputStream(target));
        return new UploadTask.TaskSnapshot();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream o = out) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) o.write(buffer, 0, n);
        }
    }

    /** The https download URL of the stored object; fails when nothing is stored at this path. */
    public Task<Uri> getDownloadUrl() {
        final TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        io.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    existing();
                    // Real download URLs also carry a token query parameter; this one has none.
                    source.setResult(Uri.parse("https://" + FirebaseStorage.HOST + "/v0/b/" + FirebaseStorage.BUCKET
                            + "/o/" + Uri.encode(path) + "?alt=media"));
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }

    private File existing() throws FileNotFoundException {
        File file = file();
        // The real service fails with a StorageException (object not found) rather than
        // FileNotFoundException.
        if (!file.isFile()) throw new FileNotFoundException("Object does not exist at location " + getPath());
        return file;
    }

    @Override
    public String toString() {
        return "gs://" + FirebaseStorage.BUCKET + getPath();
    }
}
