package com.dalnevia.spellchecker;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;

/**
 * The folder the spell-check dictionaries are kept in: one file main_NAME.jet a dictionary, such
 * as main_de_DE.jet.
 */
public class DictionaryStorage
{
    private static File dictionariesDir;

    public final Context context;

    public DictionaryStorage(Context context)
    {
        this.context = context;
    }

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

    public File getDictionaryFolder()
    {
        load(null, context);
        return dictionariesDir;
    }

    /**
     * The names of the dictionaries in the folder.
     */
    public String[] getInstalledDictionaries()
    {
        ArrayList<String> names = new ArrayList<>();
        File[] files = getDictionaryFolder().listFiles();
        if (files != null)
        {
            for (File f : files)
            {
                String name = f.getName();
                if (name.startsWith("main_") && name.endsWith(".jet"))
                    names.add(name.substring(5, name.length() - 4));
            }
        }
        java.util.Collections.sort(names);
        return names.toArray(new String[0]);
    }

    /**
     * Starts the download of the dictionary; its progress is broadcast by SCDownloadService.
     */
    public void downloadDictionary(String name)
    {
        Intent intent = new Intent(context, SCDownloadService.class);
        intent.putExtra("downloadDictName", name.replace("-", "_"));
        intent.putExtra("download_command", SCDownloadService.COMMANDS.DOWNLOAD.toString());
        context.startService(intent);
    }
}
