/*
 * Holds the activity, callback and table name given at construction. Each run builds a new
 * password dialog from them and hands it to DialogUtils.show, so running the same instance twice
 * shows two dialogs.
 */
package com.dalnevia.office.excel.ui;

import android.app.Activity;

import com.dalnevia.office.password.PasswordCallback;
import com.dalnevia.office.util.DialogUtils;

/**
 * Shows the password prompt of ExcelEnterPasswordDialog; posted to the UI thread by showDialog.
 */
final class ShowPasswordDialogRunnable implements Runnable
{
    private final Activity activity;
    private final PasswordCallback passwordCallback;
    private final String tableName;

    ShowPasswordDialogRunnable(Activity activity, PasswordCallback passwordCallback, String tableName)
    {
        this.activity = activity;
        this.passwordCallback = passwordCallback;
        this.tableName = tableName;
    }

    @Override
    public void run()
    {
        DialogUtils.show(ExcelEnterPasswordDialog.createDialog(activity, passwordCallback, tableName));
    }
}
