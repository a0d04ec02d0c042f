/*
 * Builds the delete confirmation dialog for "a.txt" in a Robolectric activity, presses its
 * negative button, runs the main looper and checks that only the cancel callback ran, exactly
 * once.
 */
package com.dalnevia.libfilemng.fragment.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.dalnevia.libfilemng.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The delete confirmation's Cancel branch (its OK path is the delete in FileOperationsTest). */
@RunWith(RobolectricTestRunner.class)
public class DeleteConfirmationDialogTest
    {
    @Test
    public void cancelOnlyReportsCancelled()
        {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // AppCompat's AlertDialog needs an AppCompat theme on its context, so the plain Activity
        // gets one before the dialog is created.
        activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        // Slot 0 counts onConfirmed calls and slot 1 counts onCancelled calls; an array lets the
        // anonymous callback change them, since captured locals must be effectively final.
        final int[] calls = new int[2];
        DeleteConfirmationDialog.ConfirmationCallback callback = new DeleteConfirmationDialog.ConfirmationCallback()
            {
            @Override public void onConfirmed() { calls[0]++; }

            @Override public void onCancelled() { calls[1]++; }
            };
        AlertDialog dialog = (AlertDialog) DeleteConfirmationDialog.createConfirmationDialog(activity, callback,
                "a.txt", R.string.pdf_sig_md_reason_annotation_delete, R.string.pdf_sig_md_reason_form_field_delete);
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Anything the click posted to the main looper runs here, before the counts are read.
        ShadowLooper.idleMainLooper();
        assertEquals(0, calls[0]);
        assertEquals(1, calls[1]);
        }
    }
