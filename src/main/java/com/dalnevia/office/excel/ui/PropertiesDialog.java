package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

/**
 * The workbook's password (the file protection the save writes): the viewer shows it as dialog 4,
 * prefills the password the workbook has and reads the result when it is dismissed. result is
 * RESULT_OK after OK (then title holds the typed password; empty removes it), 0 otherwise.
 */
public class PropertiesDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public static final int RESULT_OK = 2;

    public int result;
    public String title;
    private final EditText titleField;

    public PropertiesDialog(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(com.dalnevia.office.officeCommon.R.layout.dialog_password, null);
        titleField = (EditText) view.findViewById(com.dalnevia.office.officeCommon.R.id.password);
        titleField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        setView(view);
        setTitle(com.dalnevia.office.excel.R.string.excel_set_password);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
    }

    public EditText getTitleField() {
        return titleField;
    }

    /** Opens the keyboard with the dialog (true) or leaves it closed. */
    public void setSoftInputVisible(boolean visible) {
        if (getWindow() != null) {
            getWindow().setSoftInputMode(visible ? WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    : WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE) {
            title = titleField.getText().toString();
            result = RESULT_OK;
        } else {
            result = 0;
        }
    }
}
