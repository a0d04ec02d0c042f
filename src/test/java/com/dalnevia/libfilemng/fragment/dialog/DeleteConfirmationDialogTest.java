package com.dalnevia.libfilemng.fragment.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.dalnevia.libfilemng.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The build's resources (R, layouts, AppCompat theme) carry a first-commit dialog under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class DeleteConfirmationDialogTest
    {
    @Test
    public void okConfirmsAndCancelOnlyReports()
        {
        Activity activity = Robolectric.setupActivity(Activity.class);
        activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        final int[] calls = new int[2];
        DeleteConfirmationDialog.ConfirmationCallback callback = new DeleteConfirmationDialog.ConfirmationCallback()
            {
            @Override public void onConfirmed() { calls[0]++; }

            @Override public void onCancelled() { calls[1]++; }
            };
        AlertDialog dialog = (AlertDialog) DeleteConfirmationDialog.createConfirmationDialog(activity, callback,
                "a.txt", R.string.pdf_sig_md_reason_annotation_delete, R.string.pdf_sig_md_reason_form_field_delete);
        dialog.show();
        TextView text = dialog.findViewById(R.id.delete_conf_text);
        assertEquals(activity.getString(R.string.pdf_sig_md_reason_annotation_delete), text.getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, calls[0]);
        assertFalse(dialog.isShowing());

        Dialog second = DeleteConfirmationDialog.createConfirmationDialog(activity, callback, null,
                R.string.pdf_sig_md_reason_annotation_delete, R.string.pdf_sig_md_reason_form_field_delete);
        second.show();
        ((AlertDialog) second).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, calls[1]);
        assertTrue(calls[0] == 1);
        }
    }
