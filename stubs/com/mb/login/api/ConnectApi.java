package com.mb.login.api;

import com.mb.login.ResultCallback;

/**
 * Sign-in stand-in: the cloud api of a signed-in account. Never handed out here (no one signs in).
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
    }
