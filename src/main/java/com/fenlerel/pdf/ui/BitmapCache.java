package com.fenlerel.pdf.ui;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Rendered pages kept on disk in the document's cache folder, so that a page that took long to
 * draw shows at once the next time at the same size. An entry being read is discarded only when
 * the reader lets it go.
 */
public final class BitmapCache
{
    public final class Entry
    {
        final int page;
        final int width;
        final int height;
        public File file;
        public boolean reading;
        public boolean discardOnRelease;

        public Entry(int page, int width, int height)
        {
            this.page = page;
            this.width = width;
            this.height = height;
            file = new File(dir, page + "_" + width + "x" + height + ".png");
        }

        /** Writes the bitmap to the entry's file; false when that fails. */
        public boolean write(Bitmap bitmap)
        {
            dir.mkdirs();
            try
            {
                OutputStream out = new FileOutputStream(file);
                try
                {
                    return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                finally
                {
                    out.close();
                }
            }
            catch (IOException e)
            {
                return false;
            }
        }

        public void discard()
        {
            if (reading)
            {
                discardOnRelease = true;
                return;
            }
            synchronized (entries)
            {
                if (entries.get(page) == this)
                    entries.remove(page);
            }
            file.delete();
        }
    }

    private final File dir;
    private final Map<Integer, Entry> entries = new HashMap<Integer, Entry>();

    public BitmapCache(File dir)
    {
        this.dir = dir;
    }

    /** The page's entry of the size, marked as being read; null when there is none. */
    public Entry findEntry(int page, int width, int height)
    {
        synchronized (entries)
        {
            Entry e = entries.get(page);
            if (e == null || e.width != width || e.height != height || !e.file.exists())
                return null;
            e.reading = true;
            return e;
        }
    }

    /** Makes the written entry the page's one, in place of an older one. */
    public void store(Entry entry)
    {
        Entry old;
        synchronized (entries)
        {
            old = entries.put(entry.page, entry);
        }
        if (old != null && old != entry && !old.file.equals(entry.file))
            old.discard();
    }

    /** The page changed: its entry goes. */
    public void evict(int page)
    {
        Entry old;
        synchronized (entries)
        {
            old = entries.remove(page);
        }
        if (old != null)
            old.discard();
    }
}
