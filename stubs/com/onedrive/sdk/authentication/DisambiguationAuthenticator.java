package com.onedrive.sdk.authentication;

import android.app.Activity;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IExecutors;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.ILogger;

/**
 * OneDrive SDK stand-in: the sign-in that asks which kind of Microsoft account the user has.
 * Microsoft's sign-in can't be had here, so every login is refused.
 */
public class DisambiguationAuthenticator implements IAuthenticator {
    private boolean initialized;

    public DisambiguationAuthenticator(MSAAuthenticator msa, ADALAuthenticator adal) {
    }

    public void init(IExecutors executors, IHttpProvider httpProvider, Activity activity, ILogger logger) {
        initialized = true;
    }

    public void login(String emailAddressHint, ICallback<IAccountInfo> loginCallback) {
        if (!initialized)
            throw new IllegalStateException("init must be called");
        loginCallback.failure(new ClientException("OneDrive sign-in can't be had here", null));
    }
}
