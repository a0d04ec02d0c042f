package com.mb.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.dalnevia.office.filesList.IListEntry;
import com.fenlerel.android.AppContext;
import com.fenlerel.connect.client.auth.AuthCallback;
import com.fenlerel.connect.client.auth.AuthResult;
import com.fenlerel.connect.client.auth.ConnectClient;
import com.fenlerel.connect.client.connect.ConnectEndpoints;
import com.fenlerel.connect.client.connect.ConnectHost;
import com.fenlerel.connect.client.connect.LoginHandler;
import com.fenlerel.connect.common.api.Profile;
import com.fenlerel.connect.common.beans.ApiToken;
import com.fenlerel.connect.common.beans.ConnectType;
import com.fenlerel.connect.common.io.ApiException;
import com.mb.login.api.ConnectApi;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sign-in stand-in (the sign-in library and its account services can't be had): the account
 * state of the maker's cloud. A sign-in runs through the first commit's LoginHandler (its Google
 * flow, whose account picker is the stand-in that asks for a name and an e-mail) and the local
 * server's connect commands; the ApiToken the server gives is kept in the preferences
 * "login_account", and every later call sends it. Signing out forgets it. Listeners hear of both
 * on the main thread.
 */
public final class LoginManager2 implements ILogin, ConnectHost.Listener
    {
    private static LoginManager2 instance;

    private final List<ILogin.Listener> listeners = new CopyOnWriteArrayList<>();
    private final ConnectHost host = new ConnectHost(this);
    private LoginHandler handler;
    /** What the screen that started the sign-in opens after it (told to the listeners). */
    private String operationId;

    private LoginManager2()
        {
        }

    /** The account state; an activity given here is the one a sign-in starts over. */
    public static synchronized LoginManager2 get(Context context)
        {
        if (instance == null)
            instance = new LoginManager2();
        if (context instanceof Activity)
            instance.host.setActivity((Activity) context);
        return instance;
        }

    public static LoginManager2 getInstance(Context context)
        {
        return get(context);
        }

    /** No sign-in service to set up. */
    public static void init(ILogin login)
        {
        }

    /** Whether to prompt for a sign-in at start: the user signs in from the Cloud and Chats roots. */
    public static boolean shouldShowLogin(ILogin login)
        {
        return false;
        }

    private static SharedPreferences prefs()
        {
        return AppContext.get().getSharedPreferences("login_account", Context.MODE_PRIVATE);
        }

    @Override
    public boolean isLoggedIn()
        {
        return prefs().getString("token", null) != null;
        }

    /** True after the server refused the kept token: the user has to sign in again. */
    @Override
    public boolean needsReauthentication()
        {
        return prefs().getBoolean("reauthenticate", false);
        }

    public boolean isSyncing()
        {
        return false;
        }

    public String getAccountId()
        {
        return prefs().getString("accountId", null);
        }

    public String getUserId()
        {
        return getAccountId();
        }

    /** The e-mail of the signed-in account. */
    public String getAccountName()
        {
        return prefs().getString("email", null);
        }

    public String getUserName()
        {
        return prefs().getString("name", null);
        }

    @Override
    public String getDisplayName()
        {
        return getUserName();
        }

    /** The drawer's header of the signed-in account (its name and e-mail); null when no one is signed in. */
    public IListEntry getAccountEntry()
        {
        if (!isLoggedIn())
            return null;
        return new com.dalnevia.libfilemng.entry.SpecialEntry(getUserName(), com.dalnevia.libfilemng.R.drawable.ic_osdrive,
                IListEntry.ACCOUNT_URI, getAccountName(), com.dalnevia.libfilemng.R.layout.navigation_drawer_list_description_item);
        }

    /** The account's screen of the sign-in: who is signed in, and signing out. */
    public void showAccount(Activity activity)
        {
        new android.support.v7.app.AlertDialog.Builder(activity)
                .setTitle(getUserName())
                .setMessage(getAccountName())
                .setPositiveButton(com.dalnevia.libfilemng.R.string.sign_out, new android.content.DialogInterface.OnClickListener()
                    {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which)
                        {
                        signOut();
                        }
                    })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        }

    /** A client of the cloud server for the signed-in account (or for none). */
    public ConnectClient client()
        {
        return new ConnectClient(ConnectEndpoints.getServerUrl(), getAccountId(), prefs().getString("token", null));
        }

    /** The signed-in account's storage bins (the recent files kept in the cloud); null when no one is signed in. */
    public ConnectApi getConnectApi()
        {
        return isLoggedIn() ? new ConnectApi.Server() : null;
        }

    public void refresh()
        {
        }

    /** The id of this app at the sign-in server: its package name. */
    public String getAppId()
        {
        return AppContext.get().getPackageName();
        }

    /** The chat service of the signed-in account; null when no one is signed in. */
    public com.mb.login.chat.ChatApi getChatApi()
        {
        return isLoggedIn() ? new com.mb.login.chat.ServerChatApi() : null;
        }

    /** The cloud storage of the signed-in account; null when no one is signed in. */
    public com.mb.login.storage.CloudStorageApi getStorageApi()
        {
        return isLoggedIn() ? new com.mb.login.storage.ServerStorageApi() : null;
        }

    /** The account metadata at the service; null when no one is signed in. */
    public MetaApi getMetaApi()
        {
        if (!isLoggedIn())
            return null;
        return new MetaApi()
            {
            @Override
            public ApiCall<Void> saveMeta(final java.util.Map<String, String> meta)
                {
                return RequestCall.of(Profile.class, p -> p.saveMeta(meta));
                }
            };
        }

    /** The signed-in account's own calls (its profile, adding people to its chats). */
    public com.mb.login.api.AccountApi api()
        {
        return new com.mb.login.api.AccountApi();
        }

    public void addListener(ILogin.Listener listener)
        {
        if (!listeners.contains(listener))
            listeners.add(listener);
        }

    public void removeListener(ILogin.Listener listener)
        {
        listeners.remove(listener);
        }

    /** Starts a sign-in over the activity last given to {@link #get}. */
    public void startSignIn(boolean fromSettings, boolean silent)
        {
        showLogin(fromSettings, LoginPrefs.getDefaultLoginOption(), null, 0);
        }

    /**
     * Starts a sign-in over the activity last given to {@link #get}; the listeners get operationId
     * when it succeeds. The stand-in offers one way to sign in, whatever the option and mode.
     */
    public void showLogin(boolean fromSettings, int loginOption, String operationId, int mode)
        {
        this.operationId = operationId;
        handler = LoginHandler.create(host, ConnectType.google);
        handler.signIn(new AuthCallback<Boolean>()
            {
            @Override
            public void onResult(AuthResult result)
                {
                if (!result.success || !isLoggedIn())
                    for (ILogin.Listener l : listeners)
                        {
                        l.onLoginCanceled();
                        l.onLoginFailed();
                        }
                }
            });
        }

    /** The token of a finished sign-in: kept, then the listeners are told (main thread). */
    @Override
    public void onConnected(ApiToken token, String pickedAccount)
        {
        prefs().edit().putString("token", token.getToken()).putString("accountId", token.getAccountId())
                .putString("name", token.getProfile() == null ? null : token.getProfile().getName())
                .putString("email", token.getProfile() == null ? null : token.getProfile().getEmail())
                .putBoolean("reauthenticate", false).commit();
        AppContext.handler.post(new Runnable()
            {
            @Override
            public void run()
                {
                for (ILogin.Listener l : listeners)
                    {
                    l.onLoggedIn(operationId);
                    l.onUserChanged(getAccountId());
                    }
                }
            });
        }

    /** Signs out: the server forgets the token (best effort), and so does this device. */
    public void signOut()
        {
        final ConnectClient client = client();
        new Thread(new Runnable()
            {
            @Override
            public void run()
                {
                try
                    {
                    client.getService(Profile.class).signOut();
                    client.getRequest().execute();
                    }
                catch (ApiException e)
                    {
                    // the token is forgotten here anyway
                    }
                }
            }).start();
        if (handler != null)
            handler.signOut();
        prefs().edit().clear().commit();
        for (ILogin.Listener l : listeners)
            {
            l.onLoggedOut();
            l.onLogout();
            }
        }

    /** A call failed: an invalid (expired) token means the user has to sign in again. */
    public void onApiError(ApiException e)
        {
        switch (e.getApiErrorCode())
            {
            case invalidToken:
            case tokenNotFound:
                prefs().edit().remove("token").putBoolean("reauthenticate", true).commit();
                for (ILogin.Listener l : listeners)
                    {
                    l.onLoggedOut();
                    l.onLogout();
                    }
                break;
            default:
                break;
            }
        }

    // activity hooks: the sign-in runs over the activity and gets its results

    public void onCreate(Activity activity, Bundle savedInstanceState)
        {
        host.setActivity(activity);
        }

    public void onStart()
        {
        }

    public void saveState(Bundle outState)
        {
        }

    public void onDestroy(Activity activity)
        {
        if (handler != null)
            handler.onActivityDestroy(activity);
        }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        if (handler != null)
            handler.onActivityResult(requestCode, resultCode, data);
        }


    /** The theme's drawable of the attribute; the chats icon where the theme has none. */
    @Override
    public android.graphics.drawable.Drawable getDrawable(int attr)
        {
        android.util.TypedValue value = new android.util.TypedValue();
        Context context = AppContext.get();
        Activity activity = host.getActivity();
        if (activity != null)
            context = activity;
        if (context.getTheme().resolveAttribute(attr, value, true) && value.resourceId != 0)
            return context.getResources().getDrawable(value.resourceId, context.getTheme());
        return context.getResources().getDrawable(com.dalnevia.libfilemng.R.drawable.ic_chats, context.getTheme());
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
            AppContext.handler.post(then);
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
