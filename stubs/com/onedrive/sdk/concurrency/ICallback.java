package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;

/**
 * OneDrive SDK stand-in: the answer of an asynchronous call.
 */
public interface ICallback<T> {
    void success(T result);

    void failure(ClientException error);
}
