package com.dalnevia.android.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.dalnevia.office.officeCommon.R;

/**
 * Asks what to do with a modified document that is being closed: save it, discard the changes or
 * save it under another name. In limited mode only saving and discarding are offered.
 */
public class SaveChangesDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface Listener {
        void onSave();

        void onDiscard();

        void onSaveAs();
    }

    private final Listener listener;

    public SaveChangesDialog(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        setMessage(context.getString(R.string.save_changes_message));
        setButton(BUTTON_POSITIVE, context.getString(R.string.save_menu), this);
        setButton(BUTTON_NEGATIVE, context.getString(R.string.save_dialog_discard_button), this);
        setButton(BUTTON_NEUTRAL, context.getString(R.string.save_as_menu), this);
    }

    /** Saving under another name is not offered. */
    public void setLimitedMode() {
        setButton(BUTTON_NEUTRAL, null, (DialogInterface.OnClickListener) null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE)
            listener.onSave();
        else if (which == BUTTON_NEGATIVE)
            listener.onDiscard();
        else if (which == BUTTON_NEUTRAL)
            listener.onSaveAs();
    }
}
