/*
 * Shows an AppCompat alert dialog whose title, message and button labels come from the fragment's
 * argument Bundle, and passes button clicks, cancel and dismiss on to the public
 * AlertDialogListener field. onCreateDialog calls buildDialogBuilder, which reads the arguments,
 * so they must be set before the fragment is shown. The listener can be assigned at any point
 * before the user acts, because it is read only when an event arrives.
 */
package com.dalnevia.libfilemng.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.dalnevia.android.ui.AlertDialogListener;

public class AlertDialogFragment extends DialogFragment
    {
    public AlertDialogListener listener;

    /**
     * Public so that a caller or subclass can add to the builder before create(). A string key
     * that is absent from the Bundle yields null, and a null label leaves its button out.
     */
    public AlertDialog.Builder buildDialogBuilder(Bundle savedInstanceState)
        {
        Bundle bArgs = getArguments();
        final String btnPositive = bArgs.getString("positive");
        final String btnNegative = bArgs.getString("negative");
        final String btnNeutral = bArgs.getString("neutral");
        final String title = bArgs.getString("title");
        final String message = bArgs.getString("message");
        final int id = bArgs.getInt("id");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // One handler serves all three buttons. It reads the outer field on each click instead of
        // capturing it, so a listener set after the dialog is built still gets the event; with no
        // listener set, a click does nothing.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
            @Override
            public final void onClick(DialogInterface dialog, int which)
                {

                if (AlertDialogFragment.this.listener != null)
                    {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                        AlertDialogFragment.this.listener.onPositive(dialog);
                        }
                    else if (which == DialogInterface.BUTTON_NEGATIVE)
                        {
                        AlertDialogFragment.this.listener.onNegative(dialog);
                        }
                    else if (which == DialogInterface.BUTTON_NEUTRAL)
                        {
                        AlertDialogFragment.this.listener.onNeutral(dialog);
                        }
                    }
                }
            };

        // Only buttons that have a label are added
        if (btnPositive != null)
            {
            builder.setPositiveButton(btnPositive, listener);
            }
        if (btnNegative != null)
            {
            builder.setNegativeButton(btnNegative, listener);
            }

        if (btnNeutral != null)
            {
            builder.setNeutralButton(btnNeutral, listener);
            }
        builder.setMessage(message);
        builder.setTitle(title);
        return builder;
        }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
        {
        AlertDialog.Builder builder = buildDialogBuilder(savedInstanceState);
        return builder.create();
        }

    @Override
    public void onCancel(DialogInterface dialog)
        {
        super.onCancel(dialog);
        try
            {
            // Any Throwable from this call is dropped, including the one raised when no listener
            // is set, so a cancel never passes an error out of the fragment.
            listener.onCancel(dialog);
            }
        catch (Throwable ignored)
            {
            }
        }

    @Override
    public void onDismiss(DialogInterface dialog)
        {
        super.onDismiss(dialog);

        try
            {
            listener.onDismiss(dialog);
            }
        catch (Throwable ignored)
            {
            
            }

        }

    @Override
    public void show(FragmentManager manager, String tag)
        {
        // A fragment transaction after the host has saved its state throws IllegalStateException,
        // so in that case the request is skipped and no dialog appears.
        if (!manager.isStateSaved())
            {
            super.show(manager, tag);
            }
        }
    }
