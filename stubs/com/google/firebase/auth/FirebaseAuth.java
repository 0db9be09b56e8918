// Stand-in for Firebase Auth's FirebaseAuth, working in-process: signInWithCredential takes the user from the
// claims of the Google id token in the credential (sub = uid, email, name); no account is made up. The signature
// is not checked here (that is the server's part). The signed-in user is kept in shared preferences
// "firebase_auth", so it survives a restart as with the real client.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private final Context context;
    private FirebaseUser currentUser;

    private FirebaseAuth(Context context) {
        this.context = context;
        SharedPreferences prefs = prefs();
        if (prefs != null && prefs.contains("uid")) {
            currentUser = new FirebaseUser(prefs.getString("uid", null), prefs.getString("email", null),
                    prefs.getString("name", null));
        }
    }

    public static synchronized FirebaseAuth getInstance() {
        Context app = currentApplication();
        // A new instance, with the user reloaded from preferences, is made whenever the current
        // application changes. The real getInstance keeps one per default FirebaseApp and throws
        // if none is initialised.
        if (instance == null || instance.context != app) {
            instance = new FirebaseAuth(app);
        }
        return instance;
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    private SharedPreferences prefs() {
        return context == null ? null : context.getSharedPreferences("firebase_auth", Context.MODE_PRIVATE);
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        final FirebaseUser user;
        try {
            String[] parts = credential.idToken.split("\\.");
            String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING),
                    StandardCharsets.UTF_8);
            JsonObject claims = JsonParser.parseString(payload).getAsJsonObject();
            user = new FirebaseUser(claims.get("sub").getAsString(),
                    claims.has("email") ? claims.get("email").getAsString() : null,
                    claims.has("name") ? claims.get("name").getAsString() : null);
        } catch (Exception e) {
            // Here the task fails with IllegalArgumentException, whereas the real client fails it
            // with FirebaseAuthInvalidCredentialsException.
            return Tasks.forException(new IllegalArgumentException("The supplied auth credential is malformed", e));
        }
        currentUser = user;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putString("uid", user.getUid()).putString("email", user.getEmail())
                    .putString("name", user.getDisplayName()).apply();
        }
        return Tasks.forResult((AuthResult) new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    public void signOut() {
        currentUser = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) prefs.edit().clear().apply();
    }
}
