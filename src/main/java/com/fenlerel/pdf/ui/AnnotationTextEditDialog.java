/*
 * A dialog fragment that shows an annotation's text in a multi-line field. It takes the text and a
 * read-only flag from its arguments bundle, so both come back when the fragment is re-created.
 * When the dialog is editable, OK hands the edited text to the hosting document activity. On every
 * dismissal, an activity that listens for annotation edits is told that editing has finished.
 */
package com.fenlerel.pdf.ui;

import com.fenlerel.pdf.R;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.fenlerel.pdf.annotation.Annotation;

/**
 * Shows the text (comment) of an annotation and, unless read-only, lets the user change it; OK
 * hands the text to the document activity.
 */
public class AnnotationTextEditDialog extends DialogFragment
{
    private static final String ARG_TEXT = "AnnotationTextEditDialog.text";
    private static final String ARG_READ_ONLY = "AnnotationTextEditDialog.readOnly";

    /**
     * The contents are copied when the dialog is created; the annotation object itself is not
     * kept.
     */
    public static AnnotationTextEditDialog newInstance(Annotation annotation, boolean readOnly)
    {
        AnnotationTextEditDialog dialog = new AnnotationTextEditDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, annotation.getContents());
        args.putBoolean(ARG_READ_ONLY, readOnly);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final boolean readOnly = getArguments().getBoolean(ARG_READ_ONLY);
        final EditText text = new EditText(getActivity());
        // A fixed id, so Android's view state saving can restore typed text when the dialog is
        // re-created.
        text.setId(R.id.pdf_annotation_text);
        text.setText(getArguments().getString(ARG_TEXT));
        text.setMinLines(3);
        // Read-only disables the field, so the text can be read but not changed.
        text.setEnabled(!readOnly);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.pdf_title_note).setView(text);
        if (readOnly)
            return builder.setPositiveButton(android.R.string.ok, null).create();
        return builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The activity is looked up at click time; when Utils returns null the edited text
                // is dropped.
                DocumentActivity activity = Utils.getDocumentActivity(getActivity());
                if (activity != null)
                    activity.setAnnotationContents(text.getText().toString());
            }
        }).setNegativeButton(android.R.string.cancel, null).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Dismissal can come after the fragment is detached, when there is no activity to notify.
        if (getActivity() == null)
            return;
        DocumentActivity activity = Utils.getDocumentActivity(getActivity());
        // Runs after OK, Cancel or any other dismissal alike, so the listener hears that editing
        // ended on every path.
        if (activity instanceof com.fenlerel.pdf.ui.annotation.editor.AnnotationEditor.AnnotationEditListener)
            ((com.fenlerel.pdf.ui.annotation.editor.AnnotationEditor.AnnotationEditListener) activity).onAnnotationEditFinished();
    }
}
