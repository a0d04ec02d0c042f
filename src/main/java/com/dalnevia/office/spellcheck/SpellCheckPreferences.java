package com.dalnevia.office.spellcheck;

import android.support.v4.app.FragmentManager;
import android.support.v7.preference.Preference;

import com.dalnevia.libfilemng.OfficePreferencesBase;
import com.dalnevia.libfilemng.PreferencesFragment;
import com.dalnevia.office.OfficePreferences.PreferencesMode;
import com.dalnevia.office.OfficePreferencesDialogFragment;
import com.dalnevia.office.officeCommon.R;
import com.fenlerel.prefs.PreferenceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The spell-check settings: the dictionaries to download and the user's own words, each on a
 * screen of its own.
 */
public final class SpellCheckPreferences extends OfficePreferencesBase
{
    static final String PREFS = "spellcheck";
    static final String KEY_DICTIONARY_LOCATION = "dictionary_location";
    static final String KEY_LANGUAGES = "languages";

    /**
     * Where the downloaded dictionaries are kept: "external" (the app's folder on external
     * storage) or "internal" (the default).
     */
    public static String getDictionarySetting()
    {
        return PreferenceFactory.getPreferences(PREFS).getString(KEY_DICTIONARY_LOCATION, "internal");
    }

    /**
     * The languages the user checks spelling in (language codes); the device's language until the
     * user chose others.
     */
    public static java.util.Set<String> getLanguages()
    {
        java.util.Set<String> device = java.util.Collections.singleton(java.util.Locale.getDefault().getLanguage());
        return PreferenceFactory.getPreferences(PREFS).getStringSet(KEY_LANGUAGES, device);
    }

    @Override
    protected List<Preference> buildPreferenceList()
    {
        List<Preference> list = new ArrayList<>();
        list.add(createRow(0, R.string.pref_dictionaries));
        list.add(createRow(1, R.string.user_dictionary_editor));
        return list;
    }

    private Preference createRow(int index, int titleResId)
    {
        PreferencesFragment.MyDialogPreference row = new PreferencesFragment.MyDialogPreference(getPreferenceManager().getContext(), index);
        row.setTitle(titleResId);
        row.setKey(String.valueOf(index));
        return row;
    }

    @Override
    protected void handleSettingClick(int settingId)
    {
        PreferencesMode mode = settingId == 0 ? PreferencesMode.Spell_dicts : PreferencesMode.Ude;
        FragmentManager fm = getActivity().getSupportFragmentManager();
        OfficePreferencesDialogFragment.newInstance(mode).show(fm, mode.name());
    }
}
