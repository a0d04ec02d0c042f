/*
 * Packs a dialog's title, message, button labels, id and optional list into an argument Bundle at
 * construction. show() hands that Bundle to a new EditorLauncherDialog fragment, together with an
 * AlertDialogListener that forwards the positive and negative buttons and the dismissal to the
 * three public listener fields and drops neutral and cancel events. dismissAll works on the
 * activity's fragment manager directly, so it reaches such dialogs whichever instance showed them.
 */
package com.dalnevia.office;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.dalnevia.android.ui.AlertDialogListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One of EditorLauncher's numbered dialogs (see EditorLauncher.showDialog), shown as an
 * EditorLauncherDialog: title, message, up to two buttons, and for dialog 3 the list of
 * recoverable documents. The listeners hear the buttons and the dismissal.
 */
public class ConfirmDialog
{
    private static final String TAG = "ConfirmDialog";

    /**
     * Read only when an event fires, not when show() runs, so they can still be set after show();
     * a null field makes that event do nothing.
     */
    public DialogInterface.OnClickListener positiveListener;
    public DialogInterface.OnClickListener negativeListener;
    public DialogInterface.OnDismissListener dismissListener;

    private final FragmentActivity activity;
    private final Bundle args = new Bundle();

    public ConfirmDialog(FragmentActivity activity, String title, String message, String positive, String negative, int id)
    {
        this(activity, title, message, positive, negative, id, null);
    }

    public ConfirmDialog(FragmentActivity activity, String title, String message, String positive, String negative, int id,
                         List<?> list)
    {
        this.activity = activity;
        args.putString("title", title);
        args.putString("message", message);
        args.putString("positive", positive);
        args.putString("negative", negative);
        args.putInt("id", id);
        // Copied into an ArrayList because List itself is not Serializable; a null list leaves the
        // key out of the arguments.
        if (list != null)
            args.putSerializable("serializable_extra", (Serializable) new ArrayList<Object>(list));
    }

    public void show()
    {
        EditorLauncherDialog fragment = new EditorLauncherDialog();
        fragment.setArguments(args);
        // Set as a fragment field rather than an argument, so it is not part of the arguments
        // Bundle.
        fragment.listener = new AlertDialogListener()
        {
            @Override
            public void onPositive(DialogInterface dialog)
            {
                if (positiveListener != null)
                    positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }

            @Override
            public void onNegative(DialogInterface dialog)
            {
                if (negativeListener != null)
                    negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }

            @Override
            public void onNeutral(DialogInterface dialog)
            {
            }

            @Override
            public void onCancel(DialogInterface dialog)
            {
            }

            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (dismissListener != null)
                    dismissListener.onDismiss(dialog);
            }
        };
        fragment.show(activity.getSupportFragmentManager(), TAG);
    }

    /** Closes every such dialog of the activity without telling their listeners. */
    public static void dismissAll(FragmentActivity activity)
    {
        FragmentManager fm = activity.getSupportFragmentManager();
        // Iterates over a copy so the loop does not walk the manager's own list while dialogs are
        // being removed; dismissAllowingStateLoss also works after the activity's state was saved.
        for (Fragment f : new ArrayList<Fragment>(fm.getFragments())) {
            if (f instanceof EditorLauncherDialog) {
                ((EditorLauncherDialog) f).listener = null;
                ((EditorLauncherDialog) f).dismissAllowingStateLoss();
            }
        }
    }
}
