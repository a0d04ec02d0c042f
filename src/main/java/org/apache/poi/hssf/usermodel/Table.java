package org.apache.poi.hssf.usermodel;

import com.dalnevia.office.excel.style.TableStyle;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.record.formula.Ptg;

/**
 * A table of a sheet: its cells a (with the heading row when f_3 and the totals row when g_3), name c
 * and display name b, style d, columns e, filter, sort settings t, and the style's options (h first
 * column, i last column, j_3 row stripes, k column stripes).
 */
public class Table {

    /** A column of a table: its id, name, totals row function (0 none, 1 average, ... 9 custom) and label, formulas. */
    public static class TableColumn {
        public int id;
        public String name;
        public int totalsFunction;
        public String totalsLabel;
        public Ptg[] calculatedFormula;
        public Ptg[] totalsFormula;

        public TableColumn(int id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Sets the totals row function. */
        public void a(int function) {
            totalsFunction = function;
        }

        /** Sets the totals row label. */
        public void a(String label) {
            totalsLabel = label;
        }

        /** The column's name. */
        public String a() {
            return name;
        }
    }

    /** The columns of a table, in order. */
    public static class ColumnList {
        private final List<TableColumn> columns = new ArrayList<>();

        /** The column at the position, or null. */
        public TableColumn a(int index) {
            return index >= 0 && index < columns.size() ? columns.get(index) : null;
        }

        /** Replaces the columns. */
        public void a(TableColumn[] items) {
            columns.clear();
            for (TableColumn item : items) {
                if (item != null)
                    columns.add(item);
            }
        }

        public int a() {
            return columns.size();
        }

        void add(TableColumn column) {
            columns.add(column);
        }
    }

    /** The table's cells. */
    public org.apache.poi.hssf.b.CellRangeAddress a = new org.apache.poi.hssf.b.CellRangeAddress(0, 0, 0, 0);
    /** The display name and the name. */
    public String b;
    public String c;
    /** The table's style. */
    public TableStyle d;
    /** The columns. */
    public final ColumnList e = new ColumnList();
    /** Whether the table has a heading row and a totals row. */
    public boolean f_3 = true;
    public boolean g_3;
    /** The style options: first column, last column, row stripes, column stripes. */
    public boolean h;
    public boolean i;
    public boolean j_3 = true;
    public boolean k;
    /** The sort settings, or null. */
    public SortState t;
    private int id;
    private AutoFilter filter;
    private HSSFSheet sheet;

    /** Sets the cells: first column, first row, last column, last row. */
    public void a(int firstColumn, int firstRow, int lastColumn, int lastRow) {
        a = new org.apache.poi.hssf.b.CellRangeAddress(firstRow, lastRow, firstColumn, lastColumn);
    }

    /** Sets the table's id. */
    public void g(int tableId) {
        id = tableId;
    }

    /** The table's id. */
    public int h() {
        return id;
    }

    /** Sets the style. */
    public void a(TableStyle style) {
        d = style;
    }

    /** Sets the filter. */
    public void a(AutoFilter autoFilter) {
        filter = autoFilter;
    }

    /** The filter, or null. */
    public AutoFilter f() {
        return filter;
    }

    /** The column that the table is sorted by, or -1. */
    public int d() {
        if (t == null || t.a() == 0 || t.a(0).b == null)
            return -1;
        return t.a(0).b.b;
    }

    /**
     * Names the column at the position (a column read from a file comes with its id, which is past
     * the columns so far: it is added).
     */
    public TableColumn a(int position, String name) {
        if (position >= 0 && position < e.a()) {
            e.a(position).name = name;
            return e.a(position);
        }
        TableColumn column = new TableColumn(position, name);
        e.add(column);
        return column;
    }

    /** Sets the calculated column formula of the column of the id. */
    public void a(int columnId, Ptg[] calculated) {
        TableColumn column = byId(columnId);
        if (column != null)
            column.calculatedFormula = calculated;
    }

    /** Sets the totals row formula of the column of the id. */
    public void b(int columnId, Ptg[] totals) {
        TableColumn column = byId(columnId);
        if (column != null)
            column.totalsFormula = totals;
    }

    private TableColumn byId(int columnId) {
        for (int k = 0; k < e.a(); k++) {
            if (e.a(k).id == columnId)
                return e.a(k);
        }
        return null;
    }

    /** The name of the column at the position, or null. */
    public String c(int position) {
        TableColumn column = e.a(position);
        return column == null ? null : column.name;
    }

    /** A column name for the position that no other column has: the given one, or Column with a number. */
    public String b(int position, String wanted) {
        String base = wanted == null || wanted.trim().isEmpty() ? "Column" + (position + 1) : wanted;
        String name = base;
        int n = 2;
        while (taken(name, position))
            name = base + n++;
        return name;
    }

    private boolean taken(String name, int except) {
        for (int k = 0; k < e.a(); k++) {
            if (k != except && name.equalsIgnoreCase(e.a(k).name))
                return true;
        }
        return false;
    }

    /** Numbers the columns' ids from 1 in order. */
    public void b() {
        for (int k = 0; k < e.a(); k++)
            e.a(k).id = k + 1;
    }

    /** Puts the table on the sheet: the heading cells take the column names. */
    public void a(HSSFSheet onSheet) {
        sheet = onSheet;
    }

    /** The sheet, or null. */
    public HSSFSheet g() {
        return sheet;
    }

    /** A cell's value as a column name. */
    public static String a(HSSFCell cell) {
        return cell == null ? null : cell.r();
    }
}
