package com.talvovo.devotion.database;

import com.talvovo.devotion.model.Numbers;
import com.talvovo.devotion.data.settings.ReaderPrefs;
import com.talvovo.devotion.util.NetworkUtils;

public class ModeSync {
    public interface ModeCallback {
        void onModeResult(String result, int value);
    }

    /**
     * Reports the stored mode at once when it is already set (above -1) or the network is down.
     * Otherwise it reads users/<uid>/mode and stores the result before the callback runs. A failed
     * read reports 0 without storing it.
     */
    public static void checkModeFromFirebase(com.google.firebase.auth.p user, ModeCallback callback) {
        final String uid = user.Y();
        int mode = ReaderPrefs.getUserMode();

        if(mode > -1 || !NetworkUtils.isNetworkAvailable()) {
            callback.onModeResult(uid, mode);
            return;
        }

        com.google.firebase.database.g_2.c().i();
        final com.google.firebase.database.d modeRef = com.google.firebase.database.g_2.c()
                .f(String.format("users/%s/mode", uid));
        modeRef.e(true);
        modeRef.b(new com.google.firebase.database.q() {
            @Override
            public void a(com.google.firebase.database.b error) {
                modeRef.e(false);
                com.google.firebase.database.g_2.c().h();
                m.a.a.b(error.g());
                callback.onModeResult(uid, 0);
            }

            @Override
            public void b(com.google.firebase.database.a snapshot) {
                try {
                    Integer moderatorState = snapshot.e(Integer.class);
                    ReaderPrefs.setUserMode(Numbers.toInt(moderatorState));
                } catch (Exception e) {
                    // An unreadable value stores 0, so later calls take the early return.
                    m.a.a.c(e);
                    ReaderPrefs.setUserMode(0);
                }
                modeRef.e(false);
                com.google.firebase.database.g_2.c().h();
                callback.onModeResult(uid, ReaderPrefs.getUserMode());
            }
        });
    }
}
