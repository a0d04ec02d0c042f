package com.dalnevia.office.account;

import com.fenlerel.android.AppContext;
import com.mb.login.LoginManager2;

/**
 * The user as the documents name them (the author of annotations and stamps).
 */
public final class AccountInfo
{
    private AccountInfo()
    {
    }

    /** The signed-in account's name, or the default while no one is signed in. */
    public static String getUserName(String defaultName)
    {
        LoginManager2 login = LoginManager2.get(AppContext.get());
        String name = login.isLoggedIn() ? login.getDisplayName() : null;
        return name != null && name.length() > 0 ? name : defaultName;
    }
}
