package com.fenlerel.pdf.ui.cache;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;

/**
 * The pages' rendered bitmaps kept in memory, in the order they were last used.
 */
public final class RuntimeBitmapCache<K> extends LinkedHashMap<K, RuntimeBitmapCache.Entry>
{
    public enum BitmapState
    {
        /** Kept, free for a page to show. */
        FREE,
        /** Shown by a page. */
        BUSY,
        /** Being drawn into; no page may take it. */
        LOCKED
    }

    public static final class Entry
    {
        public final Bitmap bitmap;
        public BitmapState state;

        public Entry(Bitmap bitmap, BitmapState state)
        {
            this.bitmap = bitmap;
            this.state = state;
        }
    }

    public RuntimeBitmapCache()
    {
        super(16, 0.75f, true);
    }
}
