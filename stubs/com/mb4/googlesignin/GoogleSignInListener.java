package com.mb4.googlesignin;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Google sign-in stand-in: told of a Google account picked for Drive (never, here: Drive's
 * sign-in is refused).
 */
public interface GoogleSignInListener {
    void onAccountSelected(GoogleSignInAccount account, Activity activity);

    void onAuthorizationCodeReceived(String code);

    void onAccountSelectionFailed(String tag);
}
