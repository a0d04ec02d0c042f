package com.dalnevia.android.ui;

import android.content.DialogInterface;

/**
 * Hears what happens to an alert shown by AlertDialogFragment: its three buttons, a cancel and the
 * dismissal.
 */
public interface AlertDialogListener
    {
    void onPositive(DialogInterface dialog);

    void onNegative(DialogInterface dialog);

    void onNeutral(DialogInterface dialog);

    void onCancel(DialogInterface dialog);

    void onDismiss(DialogInterface dialog);
    }
