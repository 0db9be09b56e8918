// Stand-in for Firebase Realtime Database's FirebaseDatabase, working in-process in place of the server: one JSON
// tree per application, kept in <files>/firebase/database.json. Reads and writes are answered on the main thread,
// as the real client does; while offline (goOffline) they wait until goOnline.
package com.google.firebase.database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Data is always written to a file on disk here, unlike the real client, whose disk persistence is
 * off unless setPersistenceEnabled(true) is called.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final Context context;
    private final File file;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> pending = new ArrayList<>();
    private JsonObject root = new JsonObject();
    private String loadError;
    private boolean online = true;
    private Logger.Level logLevel = Logger.Level.INFO;

    private FirebaseDatabase(Context context) {
        this.context = context;
        file = context == null ? null : new File(context.getFilesDir(), "firebase/database.json");
        if (file != null && file.exists()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                JsonElement stored = JsonParser.parseReader(reader);
                if (stored.isJsonObject()) root = stored.getAsJsonObject();
            } catch (Exception e) {
                loadError = "Stored data could not be read: " + e.getMessage();
            }
        }
    }

    /** The database of the running application. */
    public static synchronized FirebaseDatabase getInstance() {
        // No FirebaseApp is needed here, whereas the real getInstance throws IllegalStateException
        // when the default FirebaseApp was never initialized.
        Context app = currentApplication();
        if (instance == null || instance.context != app) {
            instance = new FirebaseDatabase(app);
        }
        return instance;
    }

    static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.split(path));
    }

    /**
     * The real setLogLevel throws once the instance has been used; here it can be called at any
     * time, and only DEBUG has an effect.
     */
    public void setLogLevel(Logger.Level level) {
        logLevel = level;
    }

    /** Serves the reads and writes that waited while offline. */
    public void goOnline() {
        List<Runnable> waiting;
        synchronized (this) {
            online = true;
            waiting = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable runnable : waiting) mainHandler.post(runnable);
    }

    /** Later reads and writes wait until goOnline. */
    public synchronized void goOffline() {
        online = false;
    }

    void dispatch(Runnable runnable) {
        synchronized (this) {
            // While offline, the real client still answers reads from its local cache and raises
            // events for local writes; here they wait until goOnline.
            if (!online) {
                pending.add(runnable);
                return;
            }
        }
        mainHandler.post(runnable);
    }

    synchronized String loadError() {
        return loadError;
    }

    /** A copy of the value at path, or null when nothing is stored there. */
    synchronized JsonElement read(String[] path) {
        JsonElement node = root;
        for (String key : path) {
            if (node == null || !node.isJsonObject()) return null;
            node = node.getAsJsonObject().get(key);
        }
        return node == null ? null : node.deepCopy();
    }

    /** Stores value (already in tree form) at path; null removes it and any parent left empty. */
    synchronized void write(String[] path, JsonElement value) throws IOException {
        if (logLevel == Logger.Level.DEBUG) Log.d("FirebaseDatabase", "set /" + String.join("/", path) + " = " + value);
        if (path.length == 0) {
            root = value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
        } else {
            JsonObject parent = root;
            List<JsonObject> parents = new ArrayList<>();
            for (int i = 0; i < path.length - 1; i++) {
                parents.add(parent);
                JsonElement child = parent.get(path[i]);
                if (child == null || !child.isJsonObject()) {
                    if (value == null) return;
                    child = new JsonObject();
                    parent.add(path[i], child);
                }
                parent = child.getAsJsonObject();
            }
            if (value == null) {
                parent.remove(path[path.length - 1]);
                for (int i = parents.size() - 1; i >= 0 && parent.size() == 0; i--) {
                    parents.get(i).remove(path[i]);
                    parent = parents.get(i);
                }
            } else {
                parent.add(path[path.length - 1], value);
            }
        }
        save();
    }

    private void save() throws IOException {
        if (file == null) return;
        File dir = file.getParentFile();
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(root.toString());
        }
    }
}
