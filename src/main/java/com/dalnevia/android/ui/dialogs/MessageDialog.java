package com.dalnevia.android.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * A message with buttons. The resources given (0 for none) are the title, the message and the
 * positive, negative and neutral buttons' texts; buttons can also be set later with a
 * DialogButtonListener, whose onPositive or onNegative they call.
 */
public class MessageDialog extends AlertDialog {

    public MessageDialog(Context context, int titleRes, int messageRes, int positiveRes, int negativeRes, int neutralRes) {
        super(context);
        if (titleRes != 0)
            setTitle(titleRes);
        if (messageRes != 0)
            setMessage(context.getString(messageRes));
        if (positiveRes != 0)
            setButton(BUTTON_POSITIVE, context.getString(positiveRes), (DialogInterface.OnClickListener) null);
        if (negativeRes != 0)
            setButton(BUTTON_NEGATIVE, context.getString(negativeRes), (DialogInterface.OnClickListener) null);
        if (neutralRes != 0)
            setButton(BUTTON_NEUTRAL, context.getString(neutralRes), (DialogInterface.OnClickListener) null);
    }

    public void setButton(int which, CharSequence text, final DialogButtonListener listener) {
        setButton(which, text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                if (button == BUTTON_POSITIVE)
                    listener.onPositive();
                else if (button == BUTTON_NEGATIVE)
                    listener.onNegative();
            }
        });
    }
}
