/*
 * An alert dialog that turns its two buttons and a cancel into one answer: positive means rate,
 * and negative or cancel means not now. Each answer goes first to RateAppHelper and then to the
 * caller's callback.
 */
package com.dalnevia.android.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dalnevia.office.RateAppHelper;
import com.dalnevia.office.officeCommon.R;

/**
 * Asks the user to rate the app in the store; the callback hears the answer (true: rate), also
 * when the dialog is cancelled (false).
 */
public class RateDialog extends AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
{
    private final Activity activity;
    private final RateAppHelper.Callback callback;

    public RateDialog(Activity activity, RateAppHelper.Callback callback)
    {
        super(activity);
        this.activity = activity;
        this.callback = callback;
        setTitle(R.string.rate_dialog_title);
        setMessage(activity.getString(R.string.rate_dialog_message));
        setButton(BUTTON_POSITIVE, activity.getString(R.string.rate_dialog_rate), this);
        setButton(BUTTON_NEGATIVE, activity.getString(R.string.rate_dialog_later), this);
        // Back or a touch outside cancels without a button, so the cancel listener answers false.
        // A button click dismisses rather than cancels, so it does not answer twice.
        setOnCancelListener(this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        answer(which == BUTTON_POSITIVE);
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        answer(false);
    }

    private void answer(boolean rate)
    {
        // RateAppHelper hears the answer before the callback does.
        RateAppHelper.onAnswer(activity, rate);
        callback.onRateResult(rate);
    }
}
