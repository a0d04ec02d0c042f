package com.mb.login.api;

import com.mb.login.ResultCallback;

/**
 * Sign-in stand-in: the cloud storage of a signed-in account as the recent files sync uses it:
 * named bins on the server (storage/bin-get, bin-put). The answer comes on the main thread.
 */
public interface ConnectApi
    {
    /** A call, sent by {@link #execute}. */
    interface Call
        {
        void execute(ResultCallback callback);
        }

    Call readBin(String key);

    Call writeBin(String key, String data, Long expectedTimestamp);

    /** The bins of the signed-in account, on the stand-in server. */
    final class Server implements ConnectApi
        {
        private static Call call(final com.mb.login.ApiCall<?> request)
            {
            return new Call()
                {
                @Override
                @SuppressWarnings("unchecked")
                public void execute(final ResultCallback callback)
                    {
                    ((com.mb.login.ApiCall<Object>) request).enqueue(new com.mb.login.ApiCallback<Object>()
                        {
                        @Override
                        public void onSuccess(Object result)
                            {
                            callback.onSuccess(result);
                            }

                        @Override
                        public void onError(com.fenlerel.connect.common.io.ApiException exception)
                            {
                            callback.onError(exception);
                            }
                        });
                    }
                };
            }

        @Override
        public Call readBin(final String key)
            {
            return call(com.mb.login.RequestCall.of(com.fenlerel.connect.common.api.Storage.class, s -> s.binGet(key)));
            }

        @Override
        public Call writeBin(final String key, final String data, final Long expectedTimestamp)
            {
            return call(com.mb.login.RequestCall.of(com.fenlerel.connect.common.api.Storage.class, s -> s.binPut(key, data, expectedTimestamp)));
            }
        }
    }
