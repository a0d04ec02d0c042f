/*
 * Shows an EulaDialog over an AppCompat activity, ticks its check box and presses the positive
 * button, then checks both the listener's flag and the stored acceptance, which reads false before
 * the clicks.
 */
package com.dalnevia.office;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The terms dialog: accepting with the box ticked records the terms as accepted and tells the
 * listener.
 */
@RunWith(RobolectricTestRunner.class)
public class EulaDialogTest {

    @Test
    public void acceptingWithTheBoxTickedAcceptsTheTerms() {
        Activity activity = Robolectric.setupActivity(android.support.v7.app.AppCompatActivity.class);
        EulaDialog dialog = new EulaDialog(activity, "test");
        // A one-element array lets the lambda set the flag, since a captured local must be
        // effectively final.
        final boolean[] accepted = new boolean[1];
        dialog.acceptListener = () -> accepted[0] = true;
        dialog.show();
        // The check comes after show, so an acceptance found later comes from the clicks and not
        // from opening the dialog.
        assertFalse(PdfExportListener.EulaSettings.isEulaAccepted());

        dialog.getDontAskCheckBox().performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the clicks posted to the main looper before the asserts.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(accepted[0]);
        assertTrue(PdfExportListener.EulaSettings.isEulaAccepted());
    }
}
