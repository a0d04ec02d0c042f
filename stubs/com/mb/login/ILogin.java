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

    /** The shown name of the signed-in user. */
    String getDisplayName();

    /**
     * Told of sign-in changes of the account. The screens name the changes in two ways (signed in
     * or "user changed", signed out or "logout"...): each overrides the ones it uses, and
     * LoginManager2 tells both.
     */
    interface Listener
        {
        default void onLoggedIn(String operationId)
            {
            }

        default void onLoginCanceled()
            {
            }

        default void onLoggedOut()
            {
            }

        default void onAccountDataChanged(boolean accountNameChanged)
            {
            }

        default void onAccountRefreshed()
            {
            }

        default void onSyncAuthoritiesChanged(java.util.Set<String> syncAuthorityInfo)
            {
            }

        default void onUserChanged(String user)
            {
            }

        default void onLogout()
            {
            }

        default void onLoginFailed()
            {
            }

        default void onSyncChanged(boolean sync)
            {
            }

        default void onStateChanged()
            {
            }

        default void onSelectionChanged(java.util.Set<String> selection)
            {
            }
        }

    /** Registers the device's push token with the account's server. */
    interface PushHandler
        {
        void registerToken(android.content.Context context, String token);
        }
    }
