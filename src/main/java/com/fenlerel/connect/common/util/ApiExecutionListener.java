/*
 * Callback interface that receives the ApiErrorCode outcome of an executed call.
 */
package com.fenlerel.connect.common.util;

import com.fenlerel.connect.common.io.ApiErrorCode;

public interface ApiExecutionListener {
    void onExecuted(ApiErrorCode result);
}
