package com.google.typography.font.sfntly;

import com.google.typography.font.sfntly.table.Table;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for sfntly's font (the library is not served by any registry): the tables of one
 * TrueType font by tag, read by FontFactory, and their readers.
 */
public class Font {
    public enum PlatformId {
        Unicode(0), Windows(3);

        private final int value;

        PlatformId(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public enum WindowsEncodingId {
        Symbol(0), UnicodeUCS2(1), UnicodeUCS4(10);

        private final int value;

        WindowsEncodingId(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /** A font under construction: its tables by tag. */
    public static final class Builder {
        final TreeMap<Integer, byte[]> tables;

        public Builder(TreeMap<Integer, byte[]> tables) {
            this.tables = tables;
        }

        public Font build() {
            return new Font(tables);
        }
    }

    final TreeMap<Integer, byte[]> tables;
    private final Map<Integer, Table> readers = new HashMap<Integer, Table>();

    Font(TreeMap<Integer, byte[]> tables) {
        this.tables = tables;
    }

    /** The data of each table, by tag. */
    public TreeMap<Integer, byte[]> tableData() {
        return tables;
    }

    /** The table tagged tag, or null when the font has none. */
    public Table getTable(int tag) {
        Table table = readers.get(tag);
        if (table == null && tables.containsKey(tag)) {
            table = Table.Builder.build(this, tag, tables.get(tag));
            readers.put(tag, table);
        }
        return table;
    }
}
