/*
 * Contract for screens that follow sign-in: they receive its outcomes, say whether they are
 * active, and can launch the sign-in activity for a result.
 */
package com.talvovo.devotion.auth;

import android.content.Intent;

public interface SignInCallback {
    Boolean isActive();
    void onSignInStarted();
    void onSignedOut();
    void onSignInPending();
    void onSignInError();
    void onStateChanged();
    void startActivityForResult(Intent intent, int requestCode);
    void onSignInSucceeded();
}
