/*
 * Answers which dictionaries the download server offers, read from a string array resource, and
 * stores spell-checker flags in the "spellchecker" preferences.
 */
package com.dalnevia.spellchecker;

import android.content.Context;

import com.dalnevia.office.officeCommon.R;
import com.fenlerel.prefs.PreferenceFactory;

import java.util.Arrays;
import java.util.Locale;

/**
 * The dictionaries the download server offers, by name (a string array of the app), and the
 * spell checker's flags.
 */
public final class DictionaryCatalog
{
    private DictionaryCatalog()
    {
    }

    public static String[] getAvailableDictionaries(Context context)
    {
        return context.getResources().getStringArray(R.array.spellcheck_dictionary_catalog);
    }

    public static boolean isValidDictionary(Locale locale, Context context)
    {
        if (locale == null)
            return false;
        // The name is language_COUNTRY, or only the language when the locale has no country:
        // German for Germany gives "de_DE", plain French gives "fr". It must match a catalog entry
        // exactly, case included.
        String name = locale.getCountry().isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + locale.getCountry();
        return Arrays.asList(getAvailableDictionaries(context)).contains(name);
    }

    public static void setBooleanPreference(Context context, String key, boolean value)
    {
        PreferenceFactory.get("spellchecker").edit().putBoolean(key, value).apply();
    }
}
