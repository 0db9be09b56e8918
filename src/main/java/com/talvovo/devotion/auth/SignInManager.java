/*
 * Drives sign-in for the app. It first reuses a current Firebase user, otherwise tries a silent
 * Google sign-in, and falls back to an interactive sign-in intent handed to active listeners,
 * whose result comes back through onActivityResult. A Google account is exchanged for a Firebase
 * credential; the user's email is then kept and ModeSync is asked for the user's mode, which is
 * stored through App.setSelection before success is announced. Outcomes fan out to weakly held
 * SignInCallback listeners, and errors and signOut reset the selection to null and 0.
 */
package com.talvovo.devotion.auth;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.talvovo.devotion.App;
import com.talvovo.devotion.R;
import com.talvovo.devotion.database.ModeSync;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Joins Google sign-in to Firebase auth and sends each outcome to every live listener; API client
 * connection failures arrive in onConnectionFailed.
 */
public class SignInManager implements GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient apiClient;
    private String email;
    private FirebaseAuth firebaseAuth;
    /**
     * Weak references let collected listeners drop out: the next notify loop removes a cleared
     * entry, while dispatchSignInIntent only skips it.
     */
    private final List<WeakReference<SignInCallback>> listeners = new ArrayList<>();
    
    /**
     * The only route to notifySignInSuccess: once ModeSync reports the user's mode and its update
     * time, they are stored app-wide and only then are listeners told sign-in succeeded.
     */
    private ModeSync.ModeCallback cacheCallback = new ModeSync.ModeCallback() {
        @Override
        public void onModeResult(String mode, int modeUpdatedAt) {
            App.setSelection(mode, modeUpdatedAt);
            notifySignInSuccess();
        }
    };

    /**
     * The passed listener is registered weakly, so the caller has to keep its own reference for it
     * to go on receiving events.
     */
    public SignInManager(FragmentActivity activity, SignInCallback listener) {
        listeners.add(new WeakReference<>(listener));
        firebaseAuth = FirebaseAuth.getInstance();
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        // Requesting an ID token for the server client id is what lets acct.getIdToken() supply
        // the token that fireBaseAuthWithGoogle turns into a Firebase credential.
        builder.requestIdToken(activity.getString(R.string.server_client_id));
        builder.requestEmail();
        GoogleSignInOptions gso = builder.build();
        GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(activity);
        // Auto-management ties the client's connect and disconnect to the activity's lifecycle and
        // routes connection failures to onConnectionFailed here.
        clientBuilder.enableAutoManage(activity, this);
        clientBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, gso);
        apiClient = clientBuilder.build();
    }

    // Authenticates to Firebase with the Google account
    private void fireBaseAuthWithGoogle(GoogleSignInAccount acct) {
        Timber.d("fireBaseAuthWithGoogle:%s", acct.getId());
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        // The listener runs later; a successful task with a current user continues to persistUser
        // and returns, while a failed task or a null user both fall through to notifySignInError.
        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    Timber.d("signInWithCredential:success");
                    FirebaseUser user = firebaseAuth.getCurrentUser();
                    if (null != user) {
                        persistUser(user, cacheCallback);
                        return;
                    }
                } else {
                    Timber.w("signInWithCredential:failure%s", task.getException());
                }
                notifySignInError();
            }
        });
    }

    // Handle the result from the g sign in intent
    private void handleSignInResult(GoogleSignInResult result) {
        Timber.d("handleSignInResult:%b", result.isSuccess());
        // A failed result, and a successful one without an account, are both reported as signed
        // out rather than as errors.
        if (result.isSuccess()) { // Sign-in was successful
            GoogleSignInAccount acct = result.getSignInAccount();
            if (null != acct) {
                fireBaseAuthWithGoogle(acct);
                return;
            }
        }
        // Signed out, show unauthenticated UI.
        notifySignedOut();
    }

    // Stores the email and looks up the mode for the user
    private void persistUser(FirebaseUser user, ModeSync.ModeCallback cacheCallback) {
        // getEmail returns null until a user has been stored here.
        email = user.getEmail();
        // Success is announced only when ModeSync calls back into cacheCallback.
        ModeSync.checkModeFromFirebase(user, cacheCallback);
    }

    private void notifySignInStarted() {
        // Walking from the end lets remove(i) drop a collected listener without shifting entries
        // not yet visited; the other notify methods repeat this pattern.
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
        // The stored mode selection is reset before listeners hear of the error, so they already
        // see it cleared.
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
        // Only listeners still alive and reporting isActive receive the intent, and each of them
        // starts it; cleared references are skipped but left in the list.
        for (WeakReference<SignInCallback> listener : listeners) {
            SignInCallback callback = listener.get();
            if (callback != null && callback.isActive()) {
                callback.startActivityForResult(signInIntent, code);
            }
        }
    }

    /**
     * Stored weakly like the constructor's listener; if nothing else holds it, a later notify loop
     * removes it.
     */
    public void addListener(SignInCallback listener) {
        listeners.add(new WeakReference<>(listener));
    }

    public String getEmail() {
        return email;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2012 matches the request code sent by startSignInIntent; results with any other request
        // code are ignored.
        if (requestCode == 2012) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    public void onResume() {
        // Resuming only re-announces the started state; it does not attempt sign-in itself.
        notifySignInStarted();
    }

    public void signIn() {

        FirebaseUser user = firebaseAuth.getCurrentUser();

        // An existing Firebase user skips Google entirely and goes straight to storing the email
        // and fetching the mode in the else branch.
        if (null == user) {
            // See if we can get the info from cache
            OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(apiClient);
            // A cached Google sign-in is handled at once; otherwise listeners are told the attempt
            // is pending, and when the callback fires they first hear the started state again
            // before the result is handled.
            if (pendingResult.isDone()) {
                Timber.d("Got cached sign-in");
                // There's immediate result available.
                GoogleSignInResult result = pendingResult.get();
                handleSignInResult(result);
            } else {
                notifySignInPending();
                pendingResult.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(GoogleSignInResult result) {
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
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Any connection failure of the auto-managed client counts as a sign-in error, which also
        // clears the stored selection.
        notifySignInError();
        Timber.d("onConnectionFailed:%s", connectionResult.toString());
    }

    public void startSignInIntent() {
        // Dispatch the sign-in request to all active listeners
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
        // This request code has to match the check in onActivityResult, or the returned result is
        // never handled.
        dispatchSignInIntent(signInIntent, 2012);
    }

    public void signOut() {
        // Firebase signs out at once, but the selection is cleared and listeners are told only
        // after the Google sign-out result arrives.
        FirebaseAuth.getInstance().signOut();
        Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                App.setSelection(null, 0);
                notifySignedOut();
            }
        });
    }
}
