/*
 * Keeps the author name in the "author_name" preferences under the key "name". getAuthorName reads
 * it and gives an empty string when nothing was saved. show opens a single-line field filled with
 * it, and OK stores the field's trimmed text; cancel leaves the stored name as it was.
 */
package com.dalnevia.office.author;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.dalnevia.office.officeCommon.R;
import com.dalnevia.office.util.DialogUtils;
import com.fenlerel.prefs.PreferenceFactory;

/**
 * Asks for the name written as the author of the documents the user makes, and keeps it.
 */
public final class AuthorNameDialog {
    private AuthorNameDialog() {
    }

    public static String getAuthorName() {
        return PreferenceFactory.get("author_name").getString("name", "");
    }

    public static void show(Activity activity) {
        // Final so that the OK listener can read the field's text when the button is pressed.
        final EditText edit = new EditText(activity);
        edit.setSingleLine(true);
        edit.setText(getAuthorName());
        DialogUtils.showDialog(new AlertDialog.Builder(activity)
                .setTitle(R.string.author_name_dlg_title)
                .setView(edit)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed, so a name of only spaces is stored as the empty string, the
                        // same value getAuthorName returns for no name.
                        PreferenceFactory.get("author_name").edit().putString("name", edit.getText().toString().trim()).apply();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create());
    }
}
