package com.dalnevia.office.spellcheck;

import com.fenlerel.prefs.PreferenceFactory;

/**
 * The spell-check settings the user made.
 */
public final class SpellCheckPreferences
{
    static final String PREFS = "spellcheck";
    static final String KEY_DICTIONARY_LOCATION = "dictionary_location";
    static final String KEY_LANGUAGES = "languages";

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

    /**
     * The languages the user checks spelling in (language codes); the device's language until the
     * user chose others.
     */
    public static java.util.Set<String> getLanguages()
    {
        java.util.Set<String> device = java.util.Collections.singleton(java.util.Locale.getDefault().getLanguage());
        return PreferenceFactory.getPreferences(PREFS).getStringSet(KEY_LANGUAGES, device);
    }
}
