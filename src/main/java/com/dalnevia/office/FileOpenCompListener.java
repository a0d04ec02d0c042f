package com.dalnevia.office;

import android.app.Activity;

import com.dalnevia.libfilemng.LaunchDialog;

/**
 * The last step of EditorLauncher's queue: when its turn comes, it starts the editor (the given
 * action). It shows nothing itself.
 */
public class FileOpenCompListener implements LaunchDialog
{
    private final Runnable action;
    private LaunchDialog.DialogListener listener;

    public FileOpenCompListener(Runnable action)
    {
        this.action = action;
    }

    @Override
    public void show(Activity activity)
    {
        action.run();
    }

    @Override
    public void setListener(LaunchDialog.DialogListener listener)
    {
        this.listener = listener;
    }

    /** Tells the host, once, that the launch is over and it may finish. */
    @Override
    public void dismiss()
    {
        if (listener != null) {
            LaunchDialog.DialogListener l = listener;
            listener = null;
            l.onDialogDismissed(this, true);
        }
    }
}
