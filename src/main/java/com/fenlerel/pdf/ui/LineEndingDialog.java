/*
 * Shows two spinners, for the line's start and end, preselected from the endings passed to
 * setLineEndings. On OK it hands the chosen endings to the listener. Spinner positions are turned
 * into LineEnding constants by index, so the string array's order is the enum's order.
 */
package com.fenlerel.pdf.ui;

import com.fenlerel.pdf.R;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.fenlerel.pdf.annotation.LineAnnotation;

/**
 * Picks the endings of the edited line's start and end.
 */
public class LineEndingDialog extends DialogFragment
{
    public interface OnLineEndingChangedListener
    {
        void onLineEndingChanged(LineAnnotation.LineEnding start, LineAnnotation.LineEnding end);
    }

    /**
     * Set by the caller before the dialog shows; with none, OK only closes the dialog.
     */
    public OnLineEndingChangedListener listener;
    private LineAnnotation.LineEnding start = LineAnnotation.LineEnding.None;
    private LineAnnotation.LineEnding end = LineAnnotation.LineEnding.None;

    /**
     * Meant to be called before the dialog is created, as onCreateDialog reads these fields to
     * preselect the spinners.
     */
    public final void setLineEndings(LineAnnotation.LineEnding start, LineAnnotation.LineEnding end)
    {
        this.start = start;
        this.end = end;
    }

    private Spinner spinner(LineAnnotation.LineEnding selected)
    {
        Spinner spinner = new Spinner(getActivity());
        String[] names = getResources().getStringArray(R.array.pdf_line_endings_strings);
        spinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, names));
        // Clamped to the last name when the array has fewer entries than the enum has constants.
        spinner.setSelection(Math.min(selected.ordinal(), names.length - 1));
        return spinner;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final Spinner first = spinner(start), second = spinner(end);
        layout.addView(first);
        layout.addView(second);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pdf_menuitem_line_endings)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Position 0 becomes LineEnding.values()[0], and so on. Cancel passes a
                        // null listener, so it only closes the dialog.
                        if (listener != null)
                            listener.onLineEndingChanged(LineAnnotation.LineEnding.values()[first.getSelectedItemPosition()],
                                    LineAnnotation.LineEnding.values()[second.getSelectedItemPosition()]);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
