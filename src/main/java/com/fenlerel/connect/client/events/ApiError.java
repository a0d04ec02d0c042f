package com.fenlerel.connect.client.events;

import com.fenlerel.connect.common.io.ApiErrorCode;

/**
 * The error an event of the chat service came with.
 */
public final class ApiError {
    public final ApiErrorCode code;

    public ApiError(ApiErrorCode code) {
        this.code = code;
    }
}
