package com.talvovo.devotion.auth;

import android.content.Intent;

import androidx.fragment.app.d;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.f_2;
import com.google.android.gms.common.api.h_2;
import com.google.android.gms.common.api.n;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.c;
import com.google.firebase.auth.p;
import com.google.firebase.auth.u;
import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.database.ModeSync;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Joins Google sign-in to Firebase auth and sends each outcome to every live listener; API client
 * connection failures arrive in v.
 */
public class SignInManager implements f_2.c {

    private f_2 apiClient;
    private String idToken;
    private FirebaseAuth firebaseAuth;
    /**
     * Weak references never keep a listener alive; cleared ones are removed during the notify
     * loops.
     */
    private final List<WeakReference<SignInCallback>> listeners = new ArrayList<>();
    
    /**
     * Success is reported only after the mode lookup returns and the selection is stored, so
     * listeners already see the new selection.
     */
    private ModeSync.ModeCallback cacheCallback = new ModeSync.ModeCallback() {
        @Override
        public void onModeResult(String mode, int modeUpdatedAt) {
            App.setSelection(mode, modeUpdatedAt);
            notifySignInSuccess();
        }
    };

    public SignInManager(d app, SignInCallback listener) {
        listeners.add(new WeakReference<>(listener));
        firebaseAuth = FirebaseAuth.getInstance();
        GoogleSignInOptions.a builder = new GoogleSignInOptions.a(GoogleSignInOptions.s);
        builder.d(app.getString(R.string.server_client_id));
        builder.b();
        GoogleSignInOptions gso = builder.a();
        f_2.a apia = new f_2.a(app);
        apia.e(app, this);
        apia.a(h.b.a.a.b.a.a.e, gso);
        apiClient = apia.b();
    }

    // Authenticates to Firebase with the Google account
    private void fireBaseAuthWithGoogle(GoogleSignInAccount acct) {
        m.a.a.a("fireBaseAuthWithGoogle:%s", acct.Y());
        c credential = u.a(acct.Z(), null);
        firebaseAuth.f(credential).b(new h.b.a.a.h.b<Object>() {
            @Override
            public void a(h.b.a.a.h.f_2<Object> task) {
                // A successful task with no current user still ends in an error notification.
                if (task.l()) {
                    m.a.a.a("signInWithCredential:success");
                    p user = firebaseAuth.c();
                    if (null != user) {
                        persistUser(user, cacheCallback);
                        return;
                    }
                } else {
                    m.a.a.g("signInWithCredential:failure%s", task.h());
                }
                notifySignInError();
            }
        });
    }

    // Handle the result from the g sign in intent
    private void handleSignInResult(com.google.android.gms.auth.api.signin.d result) {
        m.a.a.a("handleSignInResult:%b", result.b());
        if (result.b()) { // Sign-in was successful
            GoogleSignInAccount acct = result.a();
            if (null != acct) {
                fireBaseAuthWithGoogle(acct);
                return;
            }
        }
        // Signed out, show unauthenticated UI.
        notifySignedOut();
    }

    // Stores the id token and looks up the mode for the user
    private void persistUser(p user, ModeSync.ModeCallback cacheCallback) {
        // getIdToken returns null until a user has been stored here.
        idToken = user.U();
        user.Y();
        ModeSync.checkModeFromFirebase(user, cacheCallback);
    }

    private void notifySignInStarted() {
        // Walking backwards lets remove(i) drop a cleared entry without shifting entries not yet
        // visited.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            SignInCallback listener = listeners.get(i).get();
            if (listener != null) {
                listener.onSignInStarted();
            } else {
                listeners.remove(i);
            }
        }
    }

    private void notifySignInPending() {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            SignInCallback listener = listeners.get(i).get();
            if (listener != null) {
                listener.onSignInPending();
            } else {
                listeners.remove(i);
            }
        }
    }

    private void notifySignInError() {
        // The selection is cleared before listeners hear of the error, so they read the cleared
        // state.
        App.setSelection(null, 0);
        for (int i = listeners.size() - 1; i >= 0; i--) {
            SignInCallback listener = listeners.get(i).get();
            if (listener != null) {
                listener.onSignInError();
            } else {
                listeners.remove(i);
            }
        }
    }

    private void notifySignInSuccess() {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            SignInCallback listener = listeners.get(i).get();
            if (listener != null) {
                listener.onSignInSucceeded();
            } else {
                listeners.remove(i);
            }
        }
    }

    private void notifySignedOut() {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            SignInCallback listener = listeners.get(i).get();
            if (listener != null) {
                listener.onSignedOut();
            } else {
                listeners.remove(i);
            }
        }
    }

    private void dispatchSignInIntent(Intent signInIntent, int code) {
        // Cleared references are not pruned here; removing inside this for-each would throw
        // ConcurrentModificationException. If no listener is active, the intent is not started.
        for (WeakReference<SignInCallback> listener : listeners) {
            SignInCallback callback = listener.get();
            if (callback != null && callback.isActive()) {
                callback.startActivityForResult(signInIntent, code);
            }
        }
    }

    public void addListener(SignInCallback listener) {
        listeners.add(new WeakReference<>(listener));
    }

    public String getIdToken() {
        return idToken;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2012 must match the code used in startSignInIntent; other results are ignored.
        if (requestCode == 2012) {
            com.google.android.gms.auth.api.signin.d result = h.b.a.a.b.a.a.f.b(data);
            handleSignInResult(result);
        }
    }

    public void onResume() {
        // Sent on every resume, whatever the current sign-in state.
        notifySignInStarted();
    }

    public void signIn() {

        p user = firebaseAuth.c();

        // An existing Firebase user skips the Google step and goes straight to the mode lookup.
        if (null == user) {
            // See if we can get the info from cache
            h_2<com.google.android.gms.auth.api.signin.d> pendingResult = h.b.a.a.b.a.a.f.d(apiClient);
            // A ready result is handled at once. Otherwise listeners hear pending now, then
            // started just before the late result is handled.
            if (pendingResult.e()) {
                m.a.a.a("Got cached sign-in");
                // There's immediate result available.
                com.google.android.gms.auth.api.signin.d result = pendingResult.d();
                handleSignInResult(result);
            } else {
                notifySignInPending();
                pendingResult.c(new n<com.google.android.gms.auth.api.signin.d>() {
                    @Override
                    public void a(com.google.android.gms.auth.api.signin.d result) {
                        notifySignInStarted();
                        handleSignInResult(result);
                    }
                });
            }
        } else {
            persistUser(user, cacheCallback);
        }
    }

    @Override
    public void v(h.b.a.a.d.b connectionResult) {
        // A failed connection counts as a sign-in error, which also clears the selection.
        notifySignInError();
        m.a.a.a("onConnectionFailed:%s", connectionResult.toString());
    }

    public void startSignInIntent() {
        // Dispatch the sign-in request to all active listeners
        Intent signInIntent = h.b.a.a.b.a.a.f.a(apiClient);
        // Pairs with the 2012 check in onActivityResult.
        dispatchSignInIntent(signInIntent, 2012);
    }

    public void signOut() {
        // Firebase signs out at once, but the selection is cleared and listeners are told only
        // when the Google sign-out callback runs.
        FirebaseAuth.getInstance().g();
        h.b.a.a.b.a.a.f.c(apiClient).c(new n<Status>() {
            @Override
            public void a(Status status) {
                App.setSelection(null, 0);
                notifySignedOut();
            }
        });
    }
}
