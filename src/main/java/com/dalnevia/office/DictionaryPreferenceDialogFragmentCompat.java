package com.dalnevia.office;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreferenceDialogFragmentCompat;

/**
 * The list dialog of a dictionary preference (the preference's key in its arguments). A tap on a
 * dictionary chooses it and closes the dialog, so the dialog has no OK button.
 */
public class DictionaryPreferenceDialogFragmentCompat extends ListPreferenceDialogFragmentCompat {

    public static DictionaryPreferenceDialogFragmentCompat newInstance(String key) {
        DictionaryPreferenceDialogFragmentCompat fragment = new DictionaryPreferenceDialogFragmentCompat();
        Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    public void prepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setPositiveButton(null, null);
    }
}
