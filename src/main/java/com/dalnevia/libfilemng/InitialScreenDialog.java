/*
 * Shows a sign-in alert as one step of a launch dialog queue. The positive button opens the login
 * screen with openOnLoginKey and mode. However the alert closes, notifyDismissed reports whether
 * login says the user is signed in, first to dismissListener and then to the queue through
 * notifyListener(false). dismiss() reaches the same report whether or not the alert is on screen.
 */
package com.dalnevia.libfilemng;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.mb.login.ILogin;

/**
 * The sign-in prompt: shown when a screen needs an account (Cloud, Chats) or when the session
 * needs signing in again. Closing it tells the queue and, if set, dismissListener whether the user
 * is signed in by then.
 */
public class InitialScreenDialog extends BaseLaunchDialog {
    private final ILogin login;
    private final String email;
    private final String link;
    /**
     * The preference key recording what to open after a sign-in; null for a plain prompt.
     */
    private final String openOnLoginKey;
    private final int mode;
    public DialogListener dismissListener;
    private AlertDialog dialog;

    /**
     * When email is non-null it becomes the alert's message in place of the sign-in prompt; no key
     * is recorded and mode is 0.
     */
    public InitialScreenDialog(ILogin login, String email, String link, Activity activity) {
        this.login = login;
        this.email = email;
        this.link = link;
        this.openOnLoginKey = null;
        this.mode = 0;
    }

    public InitialScreenDialog(ILogin login, String openOnLoginKey, int mode) {
        this.login = login;
        this.email = null;
        this.link = null;
        this.openOnLoginKey = openOnLoginKey;
        this.mode = mode;
    }

    public InitialScreenDialog(ILogin login) {
        this(login, null, 0);
    }

    @Override
    public void show(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.sign_in);
        builder.setMessage(email != null ? email : activity.getString(R.string.sign_in_prompt));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // The alert closes after the button is pressed, so its dismiss listener reports
                // login.isLoggedIn() as it stands at that moment.
                com.mb.login.LoginManager2.get(activity).showLogin(false, com.mb.login.LoginPrefs.getDefaultLoginOption(), openOnLoginKey, mode);
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                notifyDismissed();
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    private void notifyDismissed() {
        // A null login counts as not signed in.
        boolean signedIn = login != null && login.isLoggedIn();
        // The field is cleared before the call, so a later dismissal does not reach the same
        // listener again.
        DialogListener extra = dismissListener;
        dismissListener = null;
        if (extra != null)
            extra.onDialogDismissed(this, signedIn);
        notifyListener(false);
    }

    @Override
    public void dismiss() {
        // When the alert is up, closing it fires the dismiss listener, which reports. If it was
        // never shown or is already closed, the report is made here directly, so the queue still
        // moves on.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        } else {
            notifyDismissed();
        }
    }
}
