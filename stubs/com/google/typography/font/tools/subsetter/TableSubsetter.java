package com.google.typography.font.tools.subsetter;

import java.util.Arrays;
import java.util.TreeMap;

/**
 * Stand-in for sfntly's table subsetter (the library is not served by any registry): makes the
 * tables it handles anew for the glyphs that a subset keeps.
 */
public abstract class TableSubsetter {
    private final int[] tags;

    TableSubsetter(int... tags) {
        this.tags = tags;
        Arrays.sort(this.tags);
    }

    /** Whether this subsetter makes the table tag. */
    public boolean tagHandled(int tag) {
        return Arrays.binarySearch(tags, tag) >= 0;
    }

    /** Whether the font keeps every table this subsetter makes (and reads). */
    boolean madeFrom(java.util.Set<Integer> tables) {
        for (int tag : tags)
            if (!tables.contains(tag))
                return false;
        return true;
    }

    /** Puts the tables it makes into subset, from source, for the glyphs in order. */
    abstract void subset(TreeMap<Integer, byte[]> source, int[] glyphs, TreeMap<Integer, byte[]> subset);
}
