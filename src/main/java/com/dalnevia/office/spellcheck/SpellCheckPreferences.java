package com.dalnevia.office.spellcheck;

import com.fenlerel.prefs.PreferenceFactory;

/**
 * The spell-check settings the user made.
 */
public final class SpellCheckPreferences
{
    static final String PREFS = "spellcheck";
    static final String KEY_DICTIONARY_LOCATION = "dictionary_location";

    private SpellCheckPreferences()
    {
    }

    /**
     * Where the downloaded dictionaries are kept: "external" (the app's folder on external
     * storage) or "internal" (the default).
     */
    public static String getDictionarySetting()
    {
        return PreferenceFactory.getPreferences(PREFS).getString(KEY_DICTIONARY_LOCATION, "internal");
    }
}
