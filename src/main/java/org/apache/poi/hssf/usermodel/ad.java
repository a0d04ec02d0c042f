package org.apache.poi.hssf.usermodel;

import java.util.ArrayList;

import org.apache.poi.hssf.record.AutoFilter12Record;
import org.apache.poi.hssf.record.AutoFilterRecord;

/**
 * An autofilter: its range (rows a()..b(), columns c()..d()) and the filter of each filtered column.
 */
public class ad {

    /** The filter of one column; e() is the column. */
    public abstract static class d {
        protected int column;

        public int e() {
            return column;
        }

        public void a(int column) {
            this.column = column;
        }

        /** The kind of filter: 1 top or bottom items, 2 a list of values, 3 custom conditions. */
        public abstract int a();
    }

    /** One condition: value type b() (2 or 4 number, 6 text, 8 truth value or error), operator h()
     * (1 less, 2 equal, 3 less or equal, 4 greater, 5 not equal, 6 greater or equal) and value. */
    public static class c {
        private int valueType;
        private int operator = 2;
        private double number;
        private String text;
        private boolean isBoolean = true;

        public void b(int valueType) {
            this.valueType = valueType;
        }

        public int b() {
            return valueType;
        }

        public void c(int operator) {
            this.operator = operator;
        }

        public int h() {
            return operator;
        }

        public void a(double number) {
            this.number = number;
        }

        public double c() {
            return number;
        }

        public void a(String text) {
            this.text = text;
        }

        public String i() {
            return text;
        }

        /** For value type 8: whether the value is a truth value (not an error). */
        public boolean d() {
            return isBoolean;
        }

        public void a(boolean isBoolean) {
            this.isBoolean = isBoolean;
        }
    }

    /** Up to two conditions joined with AND (b() true) or OR. */
    public static class a_2 extends d {
        @Override
        public int a() {
            return 3;
        }

        private c first;
        private c second;
        private boolean and = true;
        private AutoFilterRecord record;

        public void a(AutoFilterRecord record) {
            this.record = record;
        }

        public AutoFilterRecord f() {
            return record;
        }

        public void a(boolean and) {
            this.and = and;
        }

        public boolean b() {
            return and;
        }

        public void a(c condition) {
            first = condition;
        }

        public void b(c condition) {
            second = condition;
        }

        public c c() {
            return first;
        }

        public c d() {
            return second;
        }
    }

    /** A list of values to show (or of conditions), as the newer filter record keeps it. */
    public static class b extends d {
        @Override
        public int a() {
            return 2;
        }

        public final ArrayList<c> g = new ArrayList<>();
        private AutoFilter12Record record;
        private int type;
        private int custom;
        private boolean showBlanks;

        public void a(AutoFilter12Record record) {
            this.record = record;
        }

        public void c(int type) {
            this.type = type;
        }

        public int f() {
            return type;
        }

        /** The kind of list (0: values, else a dynamic filter). */
        public int b() {
            return type;
        }

        public void d(int custom) {
            this.custom = custom;
        }

        public int c() {
            return custom;
        }

        public void a(boolean showBlanks) {
            this.showBlanks = showBlanks;
        }

        public boolean h() {
            return showBlanks;
        }

        public void a(c condition) {
            g.add(condition);
        }

        public c b(int index) {
            return g.get(index);
        }
    }

    /** Top (d() true) or bottom b() items or percent (c() true); h() the value from the file. */
    public static class e extends d {
        @Override
        public int a() {
            return 1;
        }

        private int count = 10;
        private boolean top = true;
        private boolean percent;
        private double value = Double.NaN;

        public void b(int count) {
            this.count = count;
        }

        public int b() {
            return count;
        }

        public void a(boolean top) {
            this.top = top;
        }

        public boolean d() {
            return top;
        }

        public void b(boolean percent) {
            this.percent = percent;
        }

        public boolean c() {
            return percent;
        }

        public void a(double value) {
            this.value = value;
        }

        public double h() {
            return value;
        }
    }

    private int firstRow;
    private int lastRow;
    private int firstCol;
    private int lastCol = -1;
    /** The filters by column, counted from the first column. */
    public final ArrayList<d> f = new ArrayList<>();

    public int a() {
        return firstRow;
    }

    public int b() {
        return lastRow;
    }

    public int c() {
        return firstCol;
    }

    public int d() {
        return lastCol;
    }

    public void c(int row) {
        firstRow = row;
    }

    public void d(int row) {
        lastRow = row;
    }

    public void e(int col) {
        firstCol = col;
    }

    public void f(int col) {
        lastCol = col;
    }

    /** Sets the filter of the (absolute) column. */
    /** Whether the column has a filter set. */
    public boolean h(int column) {
        int slot = column - Math.max(0, c());
        return slot >= 0 && slot < f.size() && f.get(slot) != null;
    }

    /** Sets the filters of the column. */
    public void a(int column, java.util.ArrayList<d> filters) {
        for (d filter : filters)
            a(column, filter);
    }

    public void a(int column, d filter) {
        int slot = column - Math.max(0, firstCol);
        while (f.size() <= slot)
            f.add(null);
        filter.a(column);
        f.set(slot, filter);
    }

    /** The filter in slot index, or null. */
    public d a(int index) {
        return index >= 0 && index < f.size() ? f.get(index) : null;
    }

    /** The filters of the (absolute) column, or null. */
    public ArrayList<d> b(int column) {
        d filter = a(column - Math.max(0, firstCol));
        if (filter == null)
            return null;
        ArrayList<d> list = new ArrayList<>();
        list.add(filter);
        return list;
    }
}
