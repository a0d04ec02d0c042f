package com.dalnevia.office.excel.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.dalnevia.office.excel.R;
import com.dalnevia.office.password.PasswordCallback;

/**
 * Klasse implementiert einen Dialog zur Eingabe eines Passworts
 */
public class ExcelEnterPasswordDialog extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener
{
    //Der Dialog
    private Dialog dialog = null;
    //Der Inhalt des Dialoges
    private View dialogView = null;
    //Speichert ob der Dialog mit OK bestätigt wurde
    private boolean confirmed = false;

    /**
     * Gets exactly one call per dialog: onPasswordEntered on OK, or onPasswordCanceled on any
     * other dismiss.
     */
    private PasswordCallback passwordCallback = null;

    /**
     * Funktion erzeugt einen neuen Passwort-Dialog
     *
     * @param c                Context, z.B. Activity.this
     * @param passwordCallback Empfänger des eingegebenen Passworts
     * @param tableName        Name für den Titel, oder null
     */
    public static Dialog createDialog(Context c, PasswordCallback passwordCallback, String tableName)
    {
        // Erzeugen des Dialoges
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        // Inflated with the builder's context, so the view uses the dialog theme. This instance
        // only serves as the listener and holds state.
        ExcelEnterPasswordDialog dialog = new ExcelEnterPasswordDialog(builder.getContext(), passwordCallback);

        String dialogTitle = null;
        if (tableName == null)
            dialogTitle = c.getString(R.string.password_title2);
        else
            dialogTitle = String.format(c.getString(R.string.password_title), tableName);

        // vorbereiten und anzeigen des Dialoges
        //Der Dialogtitel
        builder.setTitle(dialogTitle);

        //Layout des Dialoges
        builder.setView(dialog.dialogView);

        //Texte auf den Buttons setzen
        builder.setPositiveButton(R.string.ok, dialog);
        builder.setNegativeButton(R.string.cancel, dialog);

        //Den Dialog speichern
        dialog.dialog = builder.create();
        // Dismiss is the single exit point, used for cancel reporting. It also runs after OK,
        // because AlertDialog dismisses after the click listener.
        dialog.dialog.setOnDismissListener(dialog);
        //darf nur über Buttons geschlossen werden
        dialog.dialog.setCanceledOnTouchOutside(false);
        // Touching outside does not close the dialog, but the back key can. It then ends in
        // onDismiss as a cancel.
        return dialog.dialog;
    }

    public static void showDialog(Activity activity, PasswordCallback passwordCallback, String tableName)
    {
        // Runs on the UI thread whichever thread calls this.
        activity.runOnUiThread(new ShowPasswordDialogRunnable(activity, passwordCallback, tableName));
    }

    private ExcelEnterPasswordDialog(Context c, PasswordCallback passwordCallback)
    {
        this.passwordCallback = passwordCallback;
        //Layout für den Dialog aus XML laden
        LayoutInflater inflater = LayoutInflater.from(c);
        // Needs an EditText with id password, which is read on OK.
        dialogView = inflater.inflate(R.layout.dialog_password, null);

    }


    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // je nach geklickter Schaltfläche
        switch (which)
        {
            case AlertDialog.BUTTON_POSITIVE: // Ok
            {
                try
                {
                    if ((null != dialogView) && (null != passwordCallback))
                    {
                        EditText pwEdit = (EditText) dialogView.findViewById(R.id.password);
                        String text = pwEdit.getText().toString();
                        passwordCallback.onPasswordEntered(text);
                    }
                    // Set only after the callback returns. If it throws, confirmed stays false and
                    // onDismiss also reports a cancel.
                    confirmed = true;
                } catch (Throwable t)
                {
                    //Darf nicht absturzen
                }
                break;
            }
            case DialogInterface.BUTTON_NEGATIVE: //Abbrechen
            default: //Alle anderen Buttons werden nicht beachtet
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // References are dropped, so the instance is single use after dismissal.
        dialogView = null;
        this.dialog = null;
        //Wenn der Dialog bestätigt wurde, hat onClick das Passwort schon übergeben
        if (confirmed)
        {
            //Nichts machen da onClick das setzt
        } else
        {
            //Abgebrochen oder auf den Schirm geklickt
            //Dann den Abbruch melden
            if (null == passwordCallback)
                return;
            try
            {
                passwordCallback.onPasswordCanceled();
            } catch (Throwable t)
            {
                //Darf nicht absturzen
            }

        }
    }
}
