/*
 * Gives the print bridge its accounts and print objects. getPersistedAccounts reads the list
 * persisted under ".accountSettings" and keeps only GoogleAccount2 entries, each wrapped with its
 * icon. The other two methods create a new login or controller on every call.
 */
package com.dalnevia.office;

import android.app.Activity;

import com.fenlerel.gcp.CloudPrintController;
import com.fenlerel.gcp.PrintController;
import com.fenlerel.gcp.login.CloudPrintLogin;
import com.dalnevia.office.onlineDocs.LoginHelper;
import com.dalnevia.office.onlineDocs.PersistedAccountsList;
import com.dalnevia.office.onlineDocs.accounts.BaseAccount;
import com.dalnevia.office.onlineDocs.accounts.GoogleAccount2;

import java.util.ArrayList;
import java.util.List;

public class UIAccountMethods implements AccountPrintBridge {
    @Override
    public AccountEntry2[] getPersistedAccounts() {
        PersistedAccountsList persistedAccountsList = new PersistedAccountsList(".accountSettings");
        ArrayList<BaseAccount> accounts = persistedAccountsList.getAccountsList();
        List<AccountEntry2> result = new ArrayList<>();
        for (int i = 0, count = accounts.size(); i < count; i++) {
            BaseAccount account = accounts.get(i);
            // Other account types are skipped, so with none present the result is an empty array,
            // never null.
            if (account instanceof GoogleAccount2) {
                AccountEntry2 entry2 = new AccountEntry2();
                entry2.account = account;
                entry2.icon = account.getIcon();
                result.add(entry2);
            }
        }
        return result.toArray(new AccountEntry2[result.size()]);
    }

    @Override
    public void loginCloudPrint(LoginHelper.LoginListener connectCallbacks, Activity activity) {
        new CloudPrintLogin().login(connectCallbacks, activity);
    }

    @Override
    public PrintController getPrintController(Activity activity) {
        return new CloudPrintController(activity);
    }
}
