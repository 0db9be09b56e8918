// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the in-process tree of FirebaseDatabase.
// Writes answer with a play-services Task that completes on the main thread once the value is stored.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.JsonElement;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DatabaseReference {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom random = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];

    private final FirebaseDatabase database;
    private final String[] path;

    DatabaseReference(FirebaseDatabase database, String[] path) {
        this.database = database;
        this.path = path;
    }

    static String[] split(String path) {
        List<String> keys = new ArrayList<>();
        if (path != null) {
            for (String key : path.split("/")) {
                if (key.isEmpty()) continue;
                for (char c : key.toCharArray()) {
                    if (".#$[]".indexOf(c) >= 0) {
                        throw new IllegalArgumentException("Invalid Firebase Database path: " + path);
                    }
                }
                keys.add(key);
            }
        }
        return keys.toArray(new String[0]);
    }

    public DatabaseReference child(String pathString) {
        String[] more = split(pathString);
        String[] full = Arrays.copyOf(path, path.length + more.length);
        System.arraycopy(more, 0, full, path.length, more.length);
        return new DatabaseReference(database, full);
    }

    /** A child under a new chronologically ordered unique key. */
    public DatabaseReference push() {
        return child(nextPushId());
    }

    /** The last part of the path; null at the root. */
    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    /** The whole tree is local, so every path is always in sync; nothing to do. */
    public void keepSynced(boolean keepSynced) {
    }

    public Task<Void> setValue(Object value) {
        final JsonElement tree = ClassMapper.toTree(value);
        return write(tree);
    }

    public Task<Void> removeValue() {
        return write(null);
    }

    private Task<Void> write(final JsonElement tree) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        database.dispatch(new Runnable() {
            @Override
            public void run() {
                try {
                    database.write(path, tree);
                    source.setResult(null);
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }

    /** Answers once with the value stored at this path, on the main thread. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        database.dispatch(new Runnable() {
            @Override
            public void run() {
                String error = database.loadError();
                if (error != null) {
                    listener.onCancelled(new DatabaseError(error));
                } else {
                    listener.onDataChange(new DataSnapshot(getKey(), database.read(path)));
                }
            }
        });
    }

    private static synchronized String nextPushId() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameTime) {
            for (int i = 0; i < 12; i++) lastRandom[i] = random.nextInt(64);
        } else {
            // Same millisecond: increment so ids stay in creation order.
            int i = 11;
            for (; i >= 0 && lastRandom[i] == 63; i--) lastRandom[i] = 0;
            if (i >= 0) lastRandom[i]++;
        }
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(id);
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }
}
