package com.mb.login;

/**
 * Chat/cloud service client stand-in: one request to the service, sent now (execute, giving the
 * result or throwing ApiException) or in the background (enqueue, answering the callback). The
 * service's apis are handed out only to a signed-in user, which never happens here.
 */
public interface ApiCall<T>
    {
    T execute();

    void enqueue(ApiCallback<T> callback);
    }
