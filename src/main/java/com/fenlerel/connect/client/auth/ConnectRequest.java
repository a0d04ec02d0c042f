package com.fenlerel.connect.client.auth;

import android.os.AsyncTask;

import com.fenlerel.android.AppContext;
import com.fenlerel.connect.common.io.ApiException;
import com.fenlerel.connect.common.io.CommandClient;

import java.lang.reflect.Method;

/**
 * One call to the cloud server, made through a service of {@link ConnectClient}: sent now
 * ({@link #execute}, giving the result or throwing ApiException) or in the background
 * ({@link #enqueue}, answering on the main thread).
 */
public class ConnectRequest<T> {

    /** The answer of an enqueued request: the result, or the error (then the result is null). */
    public interface Callback<T> {
        void onComplete(T result, ApiException error);
    }

    private final ConnectClient client;
    private final Method method;
    private final Object[] args;

    ConnectRequest(ConnectClient client, Method method, Object[] args) {
        this.client = client;
        this.method = method;
        this.args = args == null ? new Object[0] : args;
    }

    public T execute() {
        return CommandClient.execute(client, method, args, client.getHeaders());
    }

    public void enqueue(final Callback<T> callback) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                T result = null;
                ApiException error = null;
                try {
                    result = execute();
                } catch (ApiException e) {
                    error = e;
                }
                final T r = result;
                final ApiException er = error;
                AppContext.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete(r, er);
                    }
                });
            }
        });
    }
}
