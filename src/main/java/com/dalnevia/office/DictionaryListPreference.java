package com.dalnevia.office;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.dalnevia.office.msdict.DictionaryConfiguration;

import java.util.ArrayList;

/**
 * The dictionary used to look words up. A tap does not open the list at once: the screen's click
 * listener looks for the installed dictionaries first and hands them to setDictionaries, which
 * opens it. The values are "package/id", as OfficePreferences stores them.
 */
public class DictionaryListPreference extends MaterialListPreference {
    /**
     * The builder of the open list; null until the list is shown, and again once a dictionary was
     * chosen.
     */
    AlertDialog.Builder dialogBuilder;

    public DictionaryListPreference(Context context, int titleResId, int summaryResId) {
        super(context, titleResId, summaryResId);
    }

    @Override
    protected void onClick() {
    }

    @Override
    protected void configureDialog(AlertDialog.Builder builder) {
        dialogBuilder = builder;
        super.configureDialog(builder);
    }

    public void setDictionaries(ArrayList<DictionaryConfiguration.DictionaryDescriptor> dictionaries) {
        CharSequence[] names = new CharSequence[dictionaries.size()];
        CharSequence[] values = new CharSequence[dictionaries.size()];
        for (int i = 0; i < names.length; i++) {
            DictionaryConfiguration.DictionaryDescriptor d = dictionaries.get(i);
            names[i] = d._name;
            values[i] = d._package + "/" + d._id;
        }
        setEntries(names);
        setEntryValues(values);
        int selected = OfficePreferences.getDefaultDictionaryIndex(dictionaries);
        if (selected >= 0) {
            setValueIndex(selected);
        }
        super.onClick();
    }
}
