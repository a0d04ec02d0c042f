package com.fenlerel.pdf.ui.cache;

import android.graphics.Bitmap;

/**
 * A bitmap set aside for a key (a page) while it is rendered: taken from the store's spare
 * bitmaps when one of the size is free, else null and the renderer makes one.
 */
public final class ReservedBitmap<K>
{
    public final K key;
    public Bitmap bitmap;

    public ReservedBitmap(K key, Bitmap bitmap)
    {
        this.key = key;
        this.bitmap = bitmap;
    }
}
