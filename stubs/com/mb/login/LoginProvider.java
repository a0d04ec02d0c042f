package com.mb.login;

import android.content.Context;

/**
 * Sign-in library stand-in: the account state (LoginManager2) as the file lists get it.
 */
public final class LoginProvider
    {
    private LoginProvider()
        {
        }

    public static ILogin get(Context context)
        {
        return LoginManager2.get(context);
        }
    }
