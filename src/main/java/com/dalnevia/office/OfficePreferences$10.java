package com.dalnevia.office;

import android.support.v7.preference.Preference;

import com.dalnevia.office.msdict.DictionaryConfiguration;

final class OfficePreferences$10
    implements Preference.OnPreferenceClickListener
{

    final OfficePreferences this$0;

    OfficePreferences$10(OfficePreferences preferences)
    {
        this$0 = preferences;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference)
    {
        // Dictionaries are enumerated on click only while the list has no dialog builder;
        // returning true marks the click handled.
        if(preference instanceof DictionaryListPreference && ((DictionaryListPreference)preference).dialogBuilder == null)
            DictionaryConfiguration.enumerateDictionaries(this$0);
        return true;
    }
}
