package com.mb.login;

import com.fenlerel.connect.common.io.ApiException;

/**
 * Chat/cloud service client stand-in: the answer to an {@link ApiCall} sent with enqueue. With no
 * service reachable no call is ever handed out, so no answer arrives.
 */
public interface ApiCallback<T>
    {
    void onSuccess(T result);

    void onError(ApiException exception);
    }
