package com.fenlerel.pdf.ui.cache;

import android.graphics.Bitmap;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The page bitmaps of a view within a memory budget, counted in units of 256 pixels: the least
 * recently used bitmaps that no page shows go when a new one does not fit. A bitmap that went
 * out of use may be reserved again for a render of the same size.
 */
public final class BitmapStore
{
    public final RuntimeBitmapCache<Integer> runtimeCache = new RuntimeBitmapCache<Integer>();
    /** The keys whose bitmaps count against the budget. */
    public final Set<Integer> accountedKeys = new HashSet<Integer>();
    public long usedUnits;
    private final long budgetUnits;

    public BitmapStore(long budgetBytes)
    {
        budgetUnits = budgetBytes / 4 / 256;
    }

    private static long units(Bitmap bitmap)
    {
        return (long) bitmap.getWidth() * bitmap.getHeight() / 256;
    }

    /** Keeps the bitmap of the key, shown by its page (busy) or free. */
    public void put(Integer key, Bitmap bitmap, boolean busy)
    {
        RuntimeBitmapCache.Entry old = runtimeCache.remove(key);
        if (old != null && accountedKeys.remove(key))
            usedUnits -= units(old.bitmap);
        trim(units(bitmap));
        runtimeCache.put(key, new RuntimeBitmapCache.Entry(bitmap, busy ? RuntimeBitmapCache.BitmapState.BUSY : RuntimeBitmapCache.BitmapState.FREE));
        accountedKeys.add(key);
        usedUnits += units(bitmap);
    }

    /** The page of the key no longer shows its bitmap; it stays until room is needed. */
    public void release(Integer key)
    {
        RuntimeBitmapCache.Entry e = runtimeCache.get(key);
        if (e != null)
            e.state = RuntimeBitmapCache.BitmapState.FREE;
    }

    /**
     * Sets a bitmap of the size aside for the key: the key's own when it has the size, else a
     * free one of another key, which that key then loses.
     */
    public ReservedBitmap<Integer> reserve(Integer key, int width, int height)
    {
        RuntimeBitmapCache.Entry own = runtimeCache.get(key);
        if (own != null && own.bitmap.getWidth() == width && own.bitmap.getHeight() == height)
        {
            own.state = RuntimeBitmapCache.BitmapState.LOCKED;
            return new ReservedBitmap<Integer>(key, own.bitmap);
        }
        for (Iterator<Map.Entry<Integer, RuntimeBitmapCache.Entry>> it = runtimeCache.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry<Integer, RuntimeBitmapCache.Entry> e = it.next();
            Bitmap b = e.getValue().bitmap;
            if (e.getValue().state == RuntimeBitmapCache.BitmapState.FREE && b.getWidth() == width && b.getHeight() == height)
            {
                it.remove();
                if (accountedKeys.remove(e.getKey()))
                    usedUnits -= units(b);
                return new ReservedBitmap<Integer>(key, b);
            }
        }
        return new ReservedBitmap<Integer>(key, null);
    }

    private void trim(long needed)
    {
        for (Iterator<Map.Entry<Integer, RuntimeBitmapCache.Entry>> it = runtimeCache.entrySet().iterator();
                it.hasNext() && usedUnits + needed > budgetUnits; )
        {
            Map.Entry<Integer, RuntimeBitmapCache.Entry> e = it.next();
            if (e.getValue().state != RuntimeBitmapCache.BitmapState.FREE)
                continue;
            it.remove();
            if (accountedKeys.remove(e.getKey()))
                usedUnits -= units(e.getValue().bitmap);
        }
    }

    public void clear()
    {
        runtimeCache.clear();
        accountedKeys.clear();
        usedUnits = 0;
    }
}
