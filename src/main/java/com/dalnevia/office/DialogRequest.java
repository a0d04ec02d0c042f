package com.dalnevia.office;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.dalnevia.libfilemng.BaseLaunchDialog;

/**
 * A dialog queued on a screen's DialogCallback: it shows when its turn comes; when it is closed
 * the listener hears it and the queue goes on.
 */
public class DialogRequest extends BaseLaunchDialog
{
    private final Dialog dialog;
    public DialogInterface.OnDismissListener listener;

    public DialogRequest(Dialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void show(Activity activity)
    {
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface d)
            {
                if (listener != null)
                    listener.onDismiss(d);
                notifyListener(false);
            }
        });
        dialog.show();
    }

    @Override
    public void dismiss()
    {
        dialog.dismiss();
    }
}
