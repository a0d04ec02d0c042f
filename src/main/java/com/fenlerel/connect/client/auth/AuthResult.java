package com.fenlerel.connect.client.auth;

import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

/**
 * How a sign-in ended: signed in or not, and the server's error code when there was one.
 */
public class AuthResult {
    public final boolean success;
    public final ApiErrorCode errorCode;

    public AuthResult(boolean success) {
        this(success, null);
    }

    public AuthResult(boolean success, ApiErrorCode errorCode) {
        this.success = success;
        this.errorCode = errorCode;
    }

    /** The code of a call's error; null when the call succeeded. */
    public static ApiErrorCode getErrorCode(ApiException e) {
        return e == null ? null : e.getApiErrorCode();
    }
}
