package com.dalnevia.office.onlineDocs.accounts;

import android.net.Uri;

import com.dalnevia.office.onlineDocs.AccountType;

/**
 * a Google Drive account (its sign-in is refused here).
 */
public class GoogleAccount2 extends BaseAccount {
    private static final long serialVersionUID = 1L;

    public GoogleAccount2(String name) {
        super(name);
    }

    /** The sign-in screen working for the account now; not kept with the account. */
    private transient android.app.Activity authActivity;

    @Override
    public Uri toUri() {
        return rootUri(AccountType.Google);
    }

    public void setAuthActivity(android.app.Activity activity) {
        authActivity = activity;
    }

    /** The system's picker of the device's Google accounts, to add one (preselected: name). */
    public android.content.Intent getAddAccountIntent(String name) {
        android.accounts.Account selected = name != null ? new android.accounts.Account(name, "com.google") : null;
        return android.accounts.AccountManager.newChooseAccountIntent(selected, null, new String[] { "com.google" }, null, null, null, null);
    }

    /** After the picker: the picked account would be authorized; the sign-in is refused here. */
    public void finishAddAccount(boolean canceled) {
        final android.app.Activity activity = authActivity;
        authActivity = null;
        if (activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (canceled) {
                        activity.setResult(android.app.Activity.RESULT_CANCELED);
                        activity.finish();
                    } else
                        refuseSignIn(activity);
                }
            });
    }

    public Authorizer getAuthorizer() {
        return new Authorizer();
    }

    /** Asks Google for the account's access to Drive (refused here). */
    public class Authorizer {
        public void authorize(android.app.Activity activity) {
            authActivity = null;
            refuseSignIn(activity);
        }
    }
}
