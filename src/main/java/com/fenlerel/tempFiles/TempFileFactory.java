package com.fenlerel.tempFiles;

import java.io.File;
import java.io.IOException;

/**
 * A document's temporary directory ({@link #dir}): makes temporary files inside it, and is released
 * and deleted when the document is done with. Made and looked up through {@link TempFiles}.
 */
public class TempFileFactory
    {
    public final File dir;

    public TempFileFactory(File dir)
        {
        this.dir = dir;
        }

    /** A new empty file in the directory, named after name when that is free. */
    public File createTempFile(String name) throws IOException
        {
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);
        if (name == null)
            return File.createTempFile("tmp", null, dir);
        File file = new File(dir, name);
        if (file.createNewFile())
            return file;
        return File.createTempFile("tmp", "_" + name, dir);
        }

    /** The directory is no longer in use by this process. */
    public void release()
        {
        TempFiles.release(this);
        }

    /** Deletes every file in the directory, keeping the directory. */
    public void clear()
        {
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files)
                deleteRecursively(f);
        }

    /** Deletes the directory and everything in it. */
    public void delete()
        {
        deleteRecursively(dir);
        }

    private static void deleteRecursively(File file)
        {
        File[] files = file.isDirectory() ? file.listFiles() : null;
        if (files != null)
            for (File f : files)
                deleteRecursively(f);
        file.delete();
        }
    }
