package com.dalnevia.office;

import android.app.Activity;

import com.dalnevia.libfilemng.BaseLaunchDialog;

/**
 * The last step of EditorLauncher's queue: when its turn comes, it starts the editor (the given
 * action). It shows nothing itself.
 */
public class FileOpenCompListener extends BaseLaunchDialog
{
    private final Runnable action;

    public FileOpenCompListener(Runnable action)
    {
        this.action = action;
    }

    @Override
    public void show(Activity activity)
    {
        action.run();
    }

    /** Tells the host, once, that the launch is over and it may finish. */
    @Override
    public void dismiss()
    {
        notifyListener(true);
    }
}
