package com.facebook;

/**
 * Facebook sign-in stand-in: told how a Facebook sign-in ended (it never starts here).
 */
public interface FacebookCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
