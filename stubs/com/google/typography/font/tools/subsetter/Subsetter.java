package com.google.typography.font.tools.subsetter;

import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.FontFactory;

import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stand-in for sfntly's subsetter that drops whole tables (the library is not served by any
 * registry): subset() is the font without the tables named to setRemoveTables.
 */
public class Subsetter {
    final Font font;
    final Set<Integer> removed = new TreeSet<Integer>();

    public Subsetter(Font font, FontFactory factory) {
        this.font = font;
    }

    /** The tables to leave out. */
    public void setRemoveTables(Set<Integer> tags) {
        removed.clear();
        removed.addAll(tags);
    }

    /** The tables kept, copied from the font. */
    TreeMap<Integer, byte[]> keptTables() {
        TreeMap<Integer, byte[]> tables = new TreeMap<Integer, byte[]>(font.tableData());
        tables.keySet().removeAll(removed);
        return tables;
    }

    public Font.Builder subset() {
        return new Font.Builder(keptTables());
    }
}
