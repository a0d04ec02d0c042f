package com.dalnevia.office.onlineDocs;

/**
 * Signing in to a service of an account.
 */
public final class LoginHelper {
    private LoginHelper() {
    }

    /** Told how the sign-in ended. */
    public interface LoginListener {
        void onLoggedIn();

        void onLoginFailed(Throwable error);
    }
}
