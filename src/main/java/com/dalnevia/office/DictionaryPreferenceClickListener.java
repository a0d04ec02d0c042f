/*
 * Starts dictionary enumeration for the shared OfficePreferences when a DictionaryListPreference
 * is clicked and its dialog builder is still null. Any other click does nothing extra, and every
 * click is reported as handled.
 */
package com.dalnevia.office;

import android.support.v7.preference.Preference;

import com.dalnevia.office.msdict.DictionaryConfiguration;

final class DictionaryPreferenceClickListener
    implements Preference.OnPreferenceClickListener
{

    final OfficePreferences preferences;

    DictionaryPreferenceClickListener(OfficePreferences preferences)
    {
        this.preferences = preferences;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference)
    {
        if(preference instanceof DictionaryListPreference && ((DictionaryListPreference)preference).dialogBuilder == null)
            DictionaryConfiguration.enumerateDictionaries(preferences);
        return true;
    }
}
