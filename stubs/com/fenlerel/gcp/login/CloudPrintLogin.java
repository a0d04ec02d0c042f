package com.fenlerel.gcp.login;

import android.app.Activity;

import com.dalnevia.office.onlineDocs.LoginHelper;

/**
 * Google Cloud Print stand-in: signing in to the discontinued service is refused.
 */
public class CloudPrintLogin {
    public void login(LoginHelper.LoginListener listener, Activity activity) {
        listener.onLoginFailed(new UnsupportedOperationException("Cloud printing can't be had here"));
    }
}
