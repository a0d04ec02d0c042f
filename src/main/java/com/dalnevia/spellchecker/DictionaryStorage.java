package com.dalnevia.spellchecker;

import android.content.Context;

import java.io.File;

/**
 * The folder the spell-check dictionaries are kept in.
 */
public class DictionaryStorage
{
    private static File dictionariesDir;

    /**
     * Sets up the dictionaries folder for the setting: "external" puts it in the app's folder on
     * external storage (when there is one), anything else in the app's internal files.
     */
    public static synchronized void initialize(String setting, Context context)
    {
        File base = "external".equals(setting) ? context.getExternalFilesDir(null) : null;
        if (base == null)
            base = context.getFilesDir();
        dictionariesDir = new File(base, "dictionaries");
        dictionariesDir.mkdirs();
    }

    /**
     * Makes the dictionaries of these languages ready for an editor: the folder is set up from the
     * user's setting when it is not yet.
     */
    public static synchronized void load(java.util.Collection<String> languages, Context context)
    {
        if (dictionariesDir == null)
            initialize(com.dalnevia.office.spellcheck.SpellCheckPreferences.getDictionarySetting(), context);
    }
}
