// Stand-in for Firebase Storage's FirebaseStorage, working in-process in place of the bucket "devotion": objects are
// stored as files under <files>/firebase/storage/firebasestorage.googleapis.com/v0/b/devotion/o/<path> of the running
// application, where the stand-in server (standin.FeedServer) rooted at <files>/firebase/storage serves their
// download URLs.
package com.google.firebase.storage;

import android.content.Context;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    final Context context;
    final File bucket;
    static final String HOST = "firebasestorage.googleapis.com", BUCKET = "devotion";

    private FirebaseStorage(Context context) {
        this.context = context;
        bucket = new File(context.getFilesDir(), "firebase/storage/" + HOST + "/v0/b/" + BUCKET + "/o");
    }

    public static synchronized FirebaseStorage getInstance() {
        Context app;
        try {
            app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("No running application", e);
        }
        if (instance == null || instance.context != app) {
            instance = new FirebaseStorage(app);
        }
        return instance;
    }

    /** The root of the bucket. */
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
