/*
 * Each test opens the prompt through show(), which records every callback into the answers list,
 * then presses one dialog button and compares the whole list, so the check catches both the kind
 * and the number of calls. The main looper is idled after showing and after each click so posted
 * work runs before the assertions.
 */
package com.dalnevia.office.excel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.dalnevia.office.excel.R;
import com.dalnevia.office.password.PasswordCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The password prompt of an encrypted workbook: OK hands on the text, any other way out is a cancel. */
@RunWith(RobolectricTestRunner.class)
public class ExcelEnterPasswordDialogTest
{
    /**
     * Filled by the callback in call order; toString gives forms such as [entered secret].
     */
    private final List<String> answers = new ArrayList<>();

    private AlertDialog show()
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The support library's AlertDialog builds on an AppCompat theme, so the plain activity is
        // given one before the dialog is shown.
        activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        ExcelEnterPasswordDialog.showDialog(activity, new PasswordCallback()
        {
            @Override public void onPasswordEntered(String password) { answers.add("entered " + password); }

            @Override public void onPasswordCanceled() { answers.add("canceled"); }
        }, "Book1.xlsx");
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void okHandsOnTheTypedPasswordOnce()
    {
        AlertDialog dialog = show();
        ((EditText) dialog.findViewById(R.id.password)).setText("secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[entered secret]", answers.toString());
    }

    @Test
    public void leavingWithoutOkIsACancel()
    {
        AlertDialog dialog = show();
        ((EditText) dialog.findViewById(R.id.password)).setText("secret");
        // The text typed before pressing Cancel must not reach the callback: only the cancel is
        // expected.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[canceled]", answers.toString());
    }
}
