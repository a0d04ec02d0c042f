package com.dalnevia.libfilemng.fragment.dialog;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import com.dalnevia.libfilemng.R;

/**
 * Alert dialog containing a message, a checkbox and an OK and a Cancel
 * button.
 *
 */
public class DeleteConfirmationDialogWithCheckbox extends DeleteConfirmationDialog
    {

    public interface CheckboxConfirmationCallback extends ConfirmationCallback
        {
        void onConfirmedWithCheckbox(boolean checkedFlag);
        }

    /**
     * The preferences where to store the checkbox (delete
     * permanently) value.
     */
    private SharedPreferences preferences;

    /**
     * Returns the dialog's checkbox object.
     *
     * @return The checkbox.
     */
    private CheckBox getCheckbox()
        {
        View view = getView();
        // Looks the checkbox up in the view from getView, which is the layout inflated in the
        // constructor.
        CheckBox box = (CheckBox) view.findViewById(R.id.delete_permanently_cb);
        return box;
        }

    @Override
    protected final void notifyConfirmed()
        {
        ConfirmationCallback callback = this.callback;
        // A callback that implements the checkbox interface gets only onConfirmedWithCheckbox, not
        // onConfirmed. Any other callback falls back to the plain confirm.
        if (callback instanceof DeleteConfirmationDialogWithCheckbox.CheckboxConfirmationCallback)
            {
            CheckBox checkbox = getCheckbox();
            ((DeleteConfirmationDialogWithCheckbox.CheckboxConfirmationCallback) callback).onConfirmedWithCheckbox(checkbox.isChecked());

            // Update shared preferences with the current state of the
            // checkbox
            preferences = PreferenceManager.getDefaultSharedPreferences(checkbox.getContext());
            SharedPreferences.Editor edit = preferences.edit();
            edit.putBoolean("deletePermanently", checkbox.isChecked());
            edit.apply();
            }
        else
            {
            super.notifyConfirmed();
            }
        }

    protected DeleteConfirmationDialogWithCheckbox()
        {
        super(null, null, null, 0);
        }
    }
