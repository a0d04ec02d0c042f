/*
 * Lets the user pick a whole-number border width from 1 to 12 and reports it to the listener when
 * OK is pressed. The starting value comes from setWidth, which is called before the dialog is
 * created.
 */
package com.fenlerel.pdf.ui;

import com.fenlerel.pdf.R;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.NumberPicker;

/**
 * Picks the border width (in points) of the edited annotation.
 */
public class ThicknessDialog extends DialogFragment
{
    public interface OnThicknessChangedListener
    {
        void onBorderWidthChanged(float width);
    }

    /**
     * May stay null, in which case OK only closes the dialog.
     */
    public OnThicknessChangedListener listener;
    private float width = 1;

    public final void setWidth(float width)
    {
        this.width = width;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(1);
        picker.setMaxValue(12);
        // Rounds the stored width and clamps it into the picker's range: 0.4 becomes 1, 2.6
        // becomes 3 and 20 becomes 12.
        picker.setValue(Math.max(1, Math.min(12, Math.round(width))));
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pdf_menuitem_edit_thickness)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (listener != null)
                            listener.onBorderWidthChanged(picker.getValue());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
