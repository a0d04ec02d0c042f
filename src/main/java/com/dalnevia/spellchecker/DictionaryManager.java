package com.dalnevia.spellchecker;

import android.content.Context;

import com.fenlerel.connect.client.connect.ConnectEndpoints;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The dictionaries of the download service: their folder (as DictionaryStorage keeps it) and the
 * server they come from.
 */
public final class DictionaryManager extends DictionaryStorage
{
    static final String TAG = "DictionaryManager";

    public DictionaryManager(Context context)
    {
        super(context);
    }

    /**
     * The app's download server (the setting ConnectEndpoints reads).
     */
    public static String getServerUrl()
    {
        return ConnectEndpoints.getServerUrl();
    }

    public String getDictionaryDirectory()
    {
        return getDictionaryFolder().getPath();
    }

    /**
     * The installed dictionaries are read from the folder on each call, so there is nothing to
     * refresh.
     */
    public void refreshInstalledDictionaries()
    {
    }

    /**
     * The built-in English dictionary comes back from the app's assets; this build ships none, so
     * nothing is restored.
     */
    public static void restoreBuiltInDictionary(Context context)
    {
        try (InputStream in = context.getAssets().open("main_en_US.jet"))
        {
            copyToFile(in, new DictionaryManager(context).getDictionaryDirectory() + "/main_en_US.jet");
        }
        catch (IOException e)
        {
            // no built-in dictionary
        }
    }

    /**
     * Copies the stream into the file and closes it.
     */
    public static void copyToFile(InputStream in, String path) throws IOException
    {
        try (InputStream input = in; OutputStream out = new FileOutputStream(path))
        {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; )
                out.write(buffer, 0, n);
        }
    }
}
