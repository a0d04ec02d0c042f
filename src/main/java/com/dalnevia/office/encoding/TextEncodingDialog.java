/*
 * Shows a single-choice list of encoding names and remembers the row tapped; only the OK button
 * turns that row into the selected encoding. Cancelling, backing out or pressing OK with nothing
 * tapped leaves getSelectedEncoding null. The dismiss listener runs however the dialog closes and
 * reads the result from it.
 */
package com.dalnevia.office.encoding;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.dalnevia.office.util.DialogUtils;

import java.io.File;

/**
 * Lets the user pick the encoding of a text file from a list. The choice is kept when the user
 * confirms; onDismiss hears when the dialog closes either way.
 */
public final class TextEncodingDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private final String[] encodings;
    /**
     * -1 means no row has been tapped yet.
     */
    private int checked = -1;
    private String selectedEncoding;

    public TextEncodingDialog(Activity activity, DialogInterface.OnDismissListener onDismiss, File file, String[] encodings) {
        super(activity);
        this.encodings = encodings;
        setTitle(file != null ? file.getName() : null);
        setOnDismissListener(onDismiss);
        setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.ok), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), this);
        android.widget.ListView list = new android.widget.ListView(activity);
        list.setChoiceMode(android.widget.ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new android.widget.ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, encodings));
        list.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                // A tap only marks the row; it becomes the answer when OK is pressed.
                checked = position;
            }
        });
        setView(list);
    }

    public void showIn(Activity activity) {
        // With no activity or a finishing one the dialog is not shown, so the dismiss listener
        // never hears an answer.
        if (activity != null && !activity.isFinishing())
            DialogUtils.showDialog(this);
    }

    /** The encoding confirmed by the user; null when none was. */
    public String getSelectedEncoding() {
        return selectedEncoding;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel, or OK with checked still -1, leaves selectedEncoding unchanged.
        if (which == DialogInterface.BUTTON_POSITIVE && checked >= 0)
            selectedEncoding = encodings[checked];
    }
}
