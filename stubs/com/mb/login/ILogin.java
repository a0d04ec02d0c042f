package com.mb.login;

/**
 * Sign-in stand-in: the account state. No sign-in server is available here, so no one is ever
 * signed in.
 */
public interface ILogin
    {
    boolean isLoggedIn();

    boolean needsReauthentication();

    /** The signed-in user's id; null when no one is signed in. */
    String getUserId();

    /** Push messages for this account: off, no one is signed in. */
    boolean isPushEnabled();

    /** Reloads the account, then runs the runnable on the main thread. */
    void reload(Runnable then);

    PushHandler getPushHandler();

    /** A picture of the sign-in's look, given by a theme attribute (the user's default picture). */
    android.graphics.drawable.Drawable getDrawable(int attr);

    /** Told of sign-in changes of the account. */
    interface Listener
        {
        void onLoggedIn(String operationId);

        void onLoginCanceled();

        void onLoggedOut();

        void onAccountDataChanged(boolean accountNameChanged);

        void onAccountRefreshed();

        void onSyncAuthoritiesChanged(java.util.Set<String> syncAuthorityInfo);
        }

    /** Registers the device's push token with the account's server. */
    interface PushHandler
        {
        void registerToken(android.content.Context context, String token);
        }
    }
