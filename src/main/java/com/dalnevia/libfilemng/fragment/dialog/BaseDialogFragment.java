/*
 * Base for dialog fragments that look up their callbacks in the hosting parent fragment or
 * activity instead of holding references to them. showFromFragment adds the dialog to a fragment's
 * child manager, which makes that fragment the parent that findListener checks first;
 * showFromActivity uses the activity's manager, which leaves the activity as the candidate. When
 * the dialog is dismissed, the base behaviour runs first and then a host that implements
 * OnDismissListener is told.
 */
package com.dalnevia.libfilemng.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.dalnevia.android.ui.Debug;
import com.dalnevia.libfilemng.R;

public abstract class BaseDialogFragment extends DialogFragment
    {
    // ////////////////////////////////////////////////////////////////////////
    //
    // Public operations
    //
    // ////////////////////////////////////////////////////////////////////////
    /** A yes/no question; the listener gets BUTTON_POSITIVE or BUTTON_NEGATIVE. */
    public static Dialog createConfirmDialog(Context context, int titleId, String message, DialogInterface.OnClickListener listener)
        {
        return new AlertDialog.Builder(context).setTitle(titleId).setMessage(message)
            .setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).create();
        }

    public final void showFromActivity(AppCompatActivity activity)
        {
        show(activity.getSupportFragmentManager(), getDialogTag());
        }

    public final void showFromFragment(Fragment fragment)
        {
        show(fragment.getChildFragmentManager(), getDialogTag());
        }

    // ////////////////////////////////////////////////////////////////////////
    //
    // Internal utilities
    //
    // ////////////////////////////////////////////////////////////////////////
    protected final void notifyDismissed(DialogInterface dialog)
        {
        // Calls DialogFragment's own onDismiss directly and bypasses the override below, so a
        // subclass can finish a dismissal without notifying the host's OnDismissListener.
        super.onDismiss(dialog);
        }

    // ////////////////////////////////////////////////////////////////////////
    //
    // DialogFragment overrides
    //
    // ////////////////////////////////////////////////////////////////////////
    @Override
    public void onDismiss(final DialogInterface dialog)
        {
        super.onDismiss(dialog);
        final DialogInterface.OnDismissListener l = findListener(DialogInterface.OnDismissListener.class, true);
        if (l != null)
            {
            l.onDismiss(dialog);
            }
        }

    // ////////////////////////////////////////////////////////////////////////
    //
    // Protected utilities for subclasses
    //
    // ////////////////////////////////////////////////////////////////////////
    protected final <T> T findListener(Class<? extends T> cls, boolean firm)
        {
        // The parent fragment is tried before the activity, so when both implement the type the
        // parent wins. getParentFragment is null for a dialog shown from an activity, and
        // isInstance(null) is false.
        final Fragment parent = getParentFragment();
        if (cls.isInstance(parent))
            {
            return cls.cast(parent);
            }
        final FragmentActivity activity = getActivity();
        if (cls.isInstance(activity))
            {
            return cls.cast(activity);
            }
        // Neither host matched: the miss goes to Debug.reportIf with the firm flag, and the caller
        // gets null.
        Debug.reportIf(firm);
        return null;
        }

    // ////////////////////////////////////////////////////////////////////////
    //
    // Dialog tag
    //
    // ////////////////////////////////////////////////////////////////////////
    protected String getDialogTag()
        {
        // With a null tag the fragment is added without a tag; a subclass overrides this so the
        // dialog can be found with findFragmentByTag.
        return null;
        }
    }
