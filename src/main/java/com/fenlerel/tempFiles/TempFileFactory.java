package com.fenlerel.tempFiles;

import java.io.File;
import java.io.IOException;

/**
 * Makes temporary files in a place of its own: the directory dir.
 */
public class TempFileFactory
    {
    public final File dir;
    private volatile boolean dead;

    public TempFileFactory(File dir)
        {
        this.dir = dir;
        }

    /** A new, empty file in dir whose name starts with name. */
    public File createTempFile(String name) throws IOException
        {
        if (dead)
            throw new TempFilesManagerDeadException("The temporary files of " + dir + " are gone");
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Can't create " + dir);
        String prefix = name == null || name.length() < 3 ? "tmp" + (name == null ? "" : name) : name;
        return File.createTempFile(prefix, null, dir);
        }
    
    /** A new, empty file in dir. */
    public File createTempFile() throws IOException
        {
        return createTempFile(null);
        }

    /** A file of the name in dir, opened for reading and writing. */
    public java.io.RandomAccessFile openRandomAccessFile(String name) throws IOException
        {
        if (dead)
            throw new TempFilesManagerDeadException("The temporary files of " + dir + " are gone");
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Can't create " + dir);
        return new java.io.RandomAccessFile(new File(dir, name), "rw");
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
        dead = true;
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
