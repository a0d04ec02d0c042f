package com.mb.login;

import com.fenlerel.android.AppContext;
import com.fenlerel.connect.client.auth.ConnectClient;
import com.fenlerel.connect.client.auth.ConnectRequest;
import com.fenlerel.connect.common.io.ApiException;

/**
 * Sign-in library stand-in: an ApiCall that is one command of the cloud server, made with the
 * signed-in account's client. A refused token is told to LoginManager2 (the user signs in again).
 */
public final class RequestCall<T> implements ApiCall<T>
    {
    /** Makes the call on the api the client gives. */
    public interface Maker<A>
        {
        void make(A api);
        }

    private final ConnectRequest<T> request;

    private RequestCall(ConnectRequest<T> request)
        {
        this.request = request;
        }

    public static <A, T> RequestCall<T> of(Class<A> api, Maker<A> maker)
        {
        ConnectClient client = LoginManager2.get(AppContext.get()).client();
        maker.make(client.getService(api));
        return new RequestCall<>(client.<T>getRequest());
        }

    @Override
    public T execute()
        {
        try
            {
            return request.execute();
            }
        catch (ApiException e)
            {
            LoginManager2.get(AppContext.get()).onApiError(e);
            throw e;
            }
        }

    @Override
    public void enqueue(final ApiCallback<T> callback)
        {
        request.enqueue(new ConnectRequest.Callback<T>()
            {
            @Override
            public void onComplete(T result, ApiException error)
                {
                if (error == null)
                    {
                    if (callback != null)
                        callback.onSuccess(result);
                    return;
                    }
                LoginManager2.get(AppContext.get()).onApiError(error);
                if (callback != null)
                    callback.onError(error);
                }
            });
        }
    }
