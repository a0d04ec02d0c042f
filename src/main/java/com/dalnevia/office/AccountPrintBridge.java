package com.dalnevia.office;

import android.app.Activity;

import com.dalnevia.office.onlineDocs.LoginHelper;
import com.fenlerel.gcp.PrintController;

/**
 * What printing to a cloud printer needs from the accounts: the Google accounts added, signing in
 * to the print service, and its print controller.
 */
public interface AccountPrintBridge {
    AccountEntry2[] getPersistedAccounts();

    void loginCloudPrint(LoginHelper.LoginListener connectCallbacks, Activity activity);

    PrintController getPrintController(Activity activity);
}
