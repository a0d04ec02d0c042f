package com.facebook.login;

import android.app.Activity;
import android.widget.Toast;

import java.util.Collection;

/**
 * Facebook sign-in stand-in: Facebook's service can't be had here, so a sign-in is refused (a
 * short message says so) and nothing is signed in.
 */
public final class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (activity != null)
            Toast.makeText(activity, "Facebook sign-in is not available", Toast.LENGTH_LONG).show();
    }

    public void logOut() {
    }
}
