package com.dalnevia.office.powerpoint.fontsize;

import com.dalnevia.office.powerpoint.TextFormatter;

/** Steps the font size of the text being edited through the usual sizes. */
public final class FontSizeSelector
{
    public static final int[] SIZES = {8, 9, 10, 11, 12, 14, 16, 18, 20, 24, 28, 32, 36, 40, 44, 48, 54, 60, 66, 72, 80, 88, 96};

    /** The text whose size is changed. */
    public final TextFormatter source;

    public FontSizeSelector(TextFormatter source)
    {
        this.source = source;
    }

    /** The place of a size among the usual ones: of the size itself, or of the largest below it. */
    public static int indexOf(int size)
    {
        int index = 0;
        for (int i = 0; i < SIZES.length; i++)
            if (SIZES[i] <= size)
                index = i;
        return index;
    }

    /** Sets the size at a place of the list (kept within it). */
    public void select(int index)
    {
        int i = Math.max(0, Math.min(SIZES.length - 1, index));
        source.setFontSize(SIZES[i]);
    }
}
