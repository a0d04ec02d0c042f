package com.fenlerel.connect.client.auth;

/**
 * Told how a sign-in ended.
 */
public interface AuthCallback<T> {
    void onResult(AuthResult result);
}
