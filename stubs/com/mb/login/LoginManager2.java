package com.mb.login;

import android.content.Context;

import com.dalnevia.office.filesList.IListEntry;
import com.mb.login.api.ConnectApi;

/**
 * Sign-in stand-in: there is no sign-in server here, so the user is never signed in and nothing is
 * synced.
 */
public final class LoginManager2 implements ILogin
    {
    private static final LoginManager2 INSTANCE = new LoginManager2();

    private LoginManager2()
        {
        }

    public static LoginManager2 get(Context context)
        {
        return INSTANCE;
        }

    public static LoginManager2 getInstance(Context context)
        {
        return INSTANCE;
        }

    /** No sign-in service to set up. */
    public static void init(ILogin login)
        {
        }

    /** The sign-in prompt is shown to a user who is not signed in. */
    public static boolean shouldShowLogin(ILogin login)
        {
        return false;
        }

    @Override
    public boolean isLoggedIn()
        {
        return false;
        }

    @Override
    public boolean needsReauthentication()
        {
        return false;
        }

    public boolean isSyncing()
        {
        return false;
        }

    public String getAccountId()
        {
        return null;
        }

    public String getUserId()
        {
        return null;
        }

    public String getAccountName()
        {
        return null;
        }

    public IListEntry getAccountEntry()
        {
        return null;
        }

    public ConnectApi getConnectApi()
        {
        return null;
        }

    public void refresh()
        {
        }

    /** The id of this app at the sign-in server: its package name. */
    public String getAppId()
        {
        return com.fenlerel.android.AppContext.get().getPackageName();
        }

    /** The shown name of the signed-in user, or null. */
    public String getUserName()
        {
        return null;
        }

    /** The chat service of the signed-in account: none, no one is signed in. */
    public com.mb.login.chat.ChatApi getChatApi()
        {
        return null;
        }

    /** The cloud storage of the signed-in account: none, no one is signed in. */
    public com.mb.login.storage.CloudStorageApi getStorageApi()
        {
        return null;
        }

    /** The account metadata at the service: none, no one is signed in. */
    public MetaApi getMetaApi()
        {
        return null;
        }

    /** Sign-in changes are never told: no one signs in or out here. */
    public void addListener(ILogin.Listener listener)
        {
        }

    public void removeListener(ILogin.Listener listener)
        {
        }

    /**
     * Would show the sign-in screen; when signed in, the listeners hear onLoggedIn(operationId).
     * There is no sign-in service here: the screen does not open.
     */
    public void showLogin(boolean onlyRegister, int loginOption, String operationId, int requestCode)
        {
        }

    @Override
    public boolean isPushEnabled()
        {
        return false;
        }

    @Override
    public void reload(Runnable then)
        {
        if (then != null)
            com.fenlerel.android.AppContext.handler.post(then);
        }

    @Override
    public PushHandler getPushHandler()
        {
        return new PushHandler()
            {
            @Override
            public void registerToken(Context context, String token)
                {
                }
            };
        }
    }
