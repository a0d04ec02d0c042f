package com.fenlerel.tempFiles;

import android.content.Context;
import android.os.Environment;

import com.fenlerel.android.AppContext;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The temporary directories documents are opened in. Each open document gets a directory of its
 * own directly inside one of the temp roots: the app's folder on external storage when that is
 * mounted (primary), else the app's internal files (secondary); the cache (tertiary) is only
 * cleaned. The recovery database names these directories by path.
 */
public final class TempFiles
    {
    private static final String TEMP_FOLDER = "temp";
    private static final Map<String, TempFileFactory> inUse = new HashMap<String, TempFileFactory>();

    private TempFiles()
        {
        }

    public static File primaryDir()
        {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return null;
        File files = AppContext.get().getExternalFilesDir(null);
        return files != null ? new File(files, TEMP_FOLDER) : null;
        }

    public static File secondaryDir()
        {
        return new File(AppContext.get().getFilesDir(), TEMP_FOLDER);
        }

    public static File tertiaryDir()
        {
        Context context = AppContext.get();
        return context.getCacheDir() != null ? new File(context.getCacheDir(), TEMP_FOLDER) : null;
        }

    /** Whether a temp root can be used now. */
    public static boolean isStorageAvailable()
        {
        return rootDir() != null;
        }

    private static File rootDir()
        {
        for (File root : new File[] { primaryDir(), secondaryDir() })
            if (root != null && (root.isDirectory() || root.mkdirs()))
                return root;
        return null;
        }

    /**
     * Makes a new directory for a document, named after the last segment of name (a path or file
     * name) plus a number that makes it unique.
     */
    public static synchronized TempFileFactory create(String name)
        {
        File root = rootDir();
        if (root == null)
            throw new IllegalStateException("No temp storage");
        String base = name != null ? new File(name).getName() : "";
        base = base.replaceAll("[^A-Za-z0-9._-]", "_");
        if (base.isEmpty())
            base = "doc";
        File dir;
        int i = 0;
        do
            {
            dir = new File(root, base + "_" + i++);
            }
        while ((dir.exists() || !dir.mkdirs()) && i < 1000);
        if (!dir.isDirectory())
            throw new IllegalStateException("Cannot create " + dir);
        TempFileFactory factory = new TempFileFactory(dir);
        inUse.put(dir.getPath(), factory);
        return factory;
        }

    public static TempFileFactory createFor(String fileName)
        {
        return create(fileName);
        }

    /** The factory of an existing temp directory. */
    public static synchronized TempFileFactory get(String path)
        {
        TempFileFactory factory = inUse.get(path);
        if (factory == null)
            {
            factory = new TempFileFactory(new File(path));
            inUse.put(path, factory);
            }
        return factory;
        }

    public static TempFileFactory forPath(String path)
        {
        return get(path);
        }

    static synchronized void release(TempFileFactory factory)
        {
        inUse.remove(factory.dir.getPath());
        }
    }
