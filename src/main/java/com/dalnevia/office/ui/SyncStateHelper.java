package com.dalnevia.office.ui;

import com.fenlerel.android.AppContext;
import com.fenlerel.util.net.NetworkUtils;
import com.mb.login.LoginManager2;

/**
 * Whether an editor may sync its document with the cloud drive now.
 */
public final class SyncStateHelper
{
    /** With a network connection and a signed-in user. */
    public static boolean isSyncAllowed()
    {
        return NetworkUtils.isConnected() && LoginManager2.getInstance(AppContext.get()).isLoggedIn();
    }
}
