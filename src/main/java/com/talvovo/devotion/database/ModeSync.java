/*
 * Resolves the signed-in user's mode. It returns the value stored in preferences when there is one
 * and otherwise reads it once from Firebase Realtime Database at users/<uid>/mode. Every path ends
 * in exactly one callback with the uid. A successful remote read is saved to preferences, so later
 * calls return without going online. The client goes online and the reference is kept synced only
 * for that single read, and both listener callbacks undo this before reporting.
 */
package com.talvovo.devotion.database;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.talvovo.devotion.model.Numbers;
import com.talvovo.devotion.data.settings.AppPrefs.ReaderPrefs;
import com.talvovo.devotion.util.NetworkUtils;
import timber.log.Timber;

public class ModeSync {
    public interface ModeCallback {
        void onModeResult(String result, int value);
    }

    public static void checkModeFromFirebase(FirebaseUser user, ModeCallback callback) {
        final String uid = user.getUid();
        int mode = ReaderPrefs.getUserMode();

        // A stored value above -1 counts as known: a stored 1 calls back at once with (uid, 1).
        // When offline, the unknown value itself is passed on, for example -1.
        if(mode > -1 || !NetworkUtils.isNetworkAvailable()) {
            callback.onModeResult(uid, mode);
            return;
        }

        FirebaseDatabase.getInstance().goOnline();
        final DatabaseReference modeRef = FirebaseDatabase.getInstance()
                .getReference(String.format("users/%s/mode", uid));
        modeRef.keepSynced(true);
        // A single-value listener fires once and then detaches, so exactly one of the two
        // callbacks below runs.
        modeRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {
                modeRef.keepSynced(false);
                FirebaseDatabase.getInstance().goOffline();
                Timber.d(error.getMessage());
                // 0 is reported but not stored, so the next call tries the remote read again.
                callback.onModeResult(uid, 0);
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                try {
                    // Any exception while reading or converting the value, such as non-numeric
                    // data, stores 0 instead.
                    Integer moderatorState = snapshot.getValue(Integer.class);
                    ReaderPrefs.setUserMode(Numbers.toInt(moderatorState));
                } catch (Exception e) {
                    Timber.e(e);
                    ReaderPrefs.setUserMode(0);
                }
                modeRef.keepSynced(false);
                FirebaseDatabase.getInstance().goOffline();
                // The value is read back from preferences, so the callback receives exactly what
                // was stored.
                callback.onModeResult(uid, ReaderPrefs.getUserMode());
            }
        });
    }
}
