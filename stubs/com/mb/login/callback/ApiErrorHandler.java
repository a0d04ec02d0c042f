package com.mb.login.callback;

import com.fenlerel.connect.common.io.ApiException;

/**
 * Chat/cloud service client stand-in: takes the error a service request ended with.
 */
public interface ApiErrorHandler extends com.mb.login.cloud.CloudContext
    {
    void onError(ApiException exception);
    }
