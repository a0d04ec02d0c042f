/*
 * Builds an AlertDialog holding a single EditText, prefilled with the initial name and fully
 * selected when one is given. In onCreate the dialog itself becomes the positive button's click
 * listener. A tap then trims the text and asks the validator. Only an accepted name dismisses the
 * dialog and reaches the listener, together with the action; a refused name leaves the dialog
 * open.
 */
package com.dalnevia.office.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for a name (a sheet's, on insert or rename): OK hands the name on only when the validator
 * accepts it (the validator tells why it refuses), and the dialog stays open until then.
 */
public class SheetNameDialog extends AlertDialog implements View.OnClickListener {

    public interface Listener {
        void applySheetName(int action, String name);
    }

    public interface Validator {
        boolean isValidSheetName(int action, String name);
    }

    private final int action;
    private final Listener listener;
    private final Validator validator;
    private final String initialName;
    private EditText nameField;

    public SheetNameDialog(Context context, int action, Listener listener, Validator validator, int titleRes,
            int hintRes, String initialName) {
        super(context);
        this.action = action;
        this.listener = listener;
        this.validator = validator;
        this.initialName = initialName;
        setTitle(titleRes);
        nameField = new EditText(context);
        nameField.setSingleLine(true);
        nameField.setHint(hintRes);
        // 16 dp in pixels, e.g. 32 px at density 2.0; the bottom gets no padding.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        setView(nameField, padding, padding, padding, 0);
        // Both buttons start with null listeners; the positive one gets the dialog as its listener
        // in onCreate, because getButton returns the button only after the dialog is created.
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (initialName != null) {
            nameField.setText(initialName);
            nameField.selectAll();
        }
        getButton(BUTTON_POSITIVE).setOnClickListener(this);
    }

    public EditText getNameField() {
        return nameField;
    }

    @Override
    public void onClick(View v) {
        // The text is trimmed, so " Sheet1 " is validated and handed on as "Sheet1"; without a
        // validator any name, even an empty one, passes.
        String name = nameField.getText().toString().trim();
        if (validator != null && !validator.isValidSheetName(action, name))
            return;
        // The dialog is dismissed before the listener runs.
        dismiss();
        if (listener != null)
            listener.applySheetName(action, name);
    }
}
