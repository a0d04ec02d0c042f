package com.mb.login;

import com.fenlerel.connect.common.io.ApiException;

/**
 * Sign-in stand-in: the answer to a cloud api call.
 */
public interface ResultCallback
    {
    void onSuccess(Object result);

    void onError(ApiException e);
    }
