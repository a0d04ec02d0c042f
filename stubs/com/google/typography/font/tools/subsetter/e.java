package com.google.typography.font.tools.subsetter;

import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.FontFactory;

import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stand-in for sfntly's subsetter that drops whole tables (the library is not served by any
 * registry): a() is the font without the tables named to a(Set).
 */
public class e {
    final Font font;
    final Set<Integer> removed = new TreeSet<Integer>();

    public e(Font font, FontFactory factory) {
        this.font = font;
    }

    /** The tables to leave out. */
    public void a(Set<Integer> tags) {
        removed.clear();
        removed.addAll(tags);
    }

    /** The tables kept, copied from the font. */
    TreeMap<Integer, byte[]> keptTables() {
        TreeMap<Integer, byte[]> tables = new TreeMap<Integer, byte[]>(font.tableData());
        tables.keySet().removeAll(removed);
        return tables;
    }

    public Font.Builder a() {
        return new Font.Builder(keptTables());
    }
}
