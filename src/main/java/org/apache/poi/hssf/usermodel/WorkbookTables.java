package org.apache.poi.hssf.usermodel;

import java.util.ArrayList;
import java.util.List;

/**
 * The tables of a workbook, found by index or by name.
 */
public class WorkbookTables {
    private final List<Table> tables = new ArrayList<>();

    /** The table of the index, or null. */
    public Table a(int index) {
        return index >= 0 && index < tables.size() ? tables.get(index) : null;
    }

    /** The table of the name (or display name, ignoring case), or null. */
    public Table a(String name) {
        for (Table table : tables) {
            if (name != null && (name.equalsIgnoreCase(table.c) || name.equalsIgnoreCase(table.b)))
                return table;
        }
        return null;
    }

    /** The number of tables. */
    public int a() {
        return tables.size();
    }

    /** The index of the table, or -1. */
    public int b(Table table) {
        return tables.indexOf(table);
    }

    /** Adds (add true) or removes the table. */
    public void a(Table table, boolean add) {
        if (add) {
            if (!tables.contains(table))
                tables.add(table);
        } else {
            tables.remove(table);
        }
    }

    /** A table id that no table has. */
    public int b() {
        int id = 1;
        for (Table table : tables)
            id = Math.max(id, table.h() + 1);
        return id;
    }

    void clear() {
        tables.clear();
    }
}
