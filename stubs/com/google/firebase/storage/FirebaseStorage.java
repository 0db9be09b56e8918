// Stand-in for Firebase Storage's FirebaseStorage, working in-process in place of the bucket: objects are stored
// as files under <files>/firebase/storage/<path> of the running application.
package com.google.firebase.storage;

import android.content.Context;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    final Context context;
    final File bucket;

    private FirebaseStorage(Context context) {
        this.context = context;
        bucket = new File(context.getFilesDir(), "firebase/storage");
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
