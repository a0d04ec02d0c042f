package com.fenlerel.connect.client.auth;

import com.fenlerel.connect.common.io.ApiException;

/**
 * Told when a connect call ends: its error (null on success) and whether it was cancelled.
 */
public interface ConnectCallback {
    void onComplete(ApiException result, boolean wasCanceled);
}
