package org.apache.poi.hssf.usermodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.poi.hssf.record.AutoFilter12Record;
import org.apache.poi.hssf.record.AutoFilterRecord;

/**
 * An autofilter: its range (rows a()..b(), columns c()..d()) and the filter of each filtered column.
 */
public class AutoFilter {

    /** The filter of one column; e() is the column. */
    public abstract static class ColumnFilter {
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
    public static class Condition {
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
    public static class CustomFilter extends ColumnFilter {
        @Override
        public int a() {
            return 3;
        }

        private Condition first;
        private Condition second;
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

        public void a(Condition condition) {
            first = condition;
        }

        public void b(Condition condition) {
            second = condition;
        }

        public Condition c() {
            return first;
        }

        public Condition d() {
            return second;
        }
    }

    /** A list of values to show (or of conditions), as the newer filter record keeps it. */
    public static class ListFilter extends ColumnFilter {
        @Override
        public int a() {
            return 2;
        }

        public final ArrayList<Condition> g = new ArrayList<>();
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

        public void a(Condition condition) {
            g.add(condition);
        }

        public Condition b(int index) {
            return g.get(index);
        }
    }

    /** Top (d() true) or bottom b() items or percent (c() true); h() the value from the file. */
    public static class Top10Filter extends ColumnFilter {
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
    public final ArrayList<ColumnFilter> f = new ArrayList<>();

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

    /** Whether the column has a filter set. */
    public boolean h(int column) {
        int slot = column - Math.max(0, c());
        return slot >= 0 && slot < f.size() && f.get(slot) != null;
    }

    /** Sets the filters of the column. */
    public void a(int column, java.util.ArrayList<ColumnFilter> filters) {
        for (ColumnFilter filter : filters)
            a(column, filter);
    }

    public void a(int column, ColumnFilter filter) {
        int slot = column - Math.max(0, firstCol);
        while (f.size() <= slot)
            f.add(null);
        filter.a(column);
        f.set(slot, filter);
    }

    /** The filter in slot index, or null. */
    public ColumnFilter a(int index) {
        return index >= 0 && index < f.size() ? f.get(index) : null;
    }

    /**
     * Whether the sheet's row passes the filters of every column but the given one (the values a
     * column's filter list offers come from these rows).
     */
    public boolean a(HSSFSheet sheet, int row, int column) {
        for (ColumnFilter filter : f) {
            if (filter != null && filter.e() != column && !passes(filter, sheet, row))
                return false;
        }
        return true;
    }

    private boolean passes(ColumnFilter filter, HSSFSheet sheet, int row) {
        HSSFCell cell = sheet.d(row, filter.e());
        if (filter instanceof CustomFilter) {
            CustomFilter custom = (CustomFilter) filter;
            boolean first = custom.c() == null || meets(custom.c(), cell);
            if (custom.d() == null)
                return first;
            boolean second = meets(custom.d(), cell);
            return custom.b() ? first && second : first || second;
        }
        if (filter instanceof ListFilter) {
            ListFilter list = (ListFilter) filter;
            if (list.b() != 0)
                return true;
            String text = shown(cell);
            if (text.isEmpty())
                return list.h();
            for (Condition value : list.g) {
                if (value.i() != null && value.i().equalsIgnoreCase(text))
                    return true;
            }
            return false;
        }
        if (filter instanceof Top10Filter) {
            Top10Filter top = (Top10Filter) filter;
            if (cell == null || cell.o() != HSSFCell.NUMERIC)
                return false;
            List<Double> numbers = new ArrayList<>();
            for (int r = firstRow + 1; r <= Math.min(lastRow, sheet.g); r++) {
                HSSFCell other = sheet.d(r, filter.e());
                if (other != null && other.o() == HSSFCell.NUMERIC)
                    numbers.add(other.h());
            }
            Collections.sort(numbers);
            if (top.d())
                Collections.reverse(numbers);
            int count = top.c() ? (int) Math.ceil(numbers.size() * top.b() / 100.0) : top.b();
            if (count <= 0 || numbers.isEmpty())
                return false;
            double edge = numbers.get(Math.min(count, numbers.size()) - 1);
            return top.d() ? cell.h() >= edge : cell.h() <= edge;
        }
        return true;
    }

    /** Whether the cell meets a condition (text compared ignoring case, with * and ? as wildcards). */
    private static boolean meets(Condition condition, HSSFCell cell) {
        int order;
        if (condition.b() == 6) {
            String text = shown(cell);
            String wanted = condition.i() == null ? "" : condition.i();
            if (condition.h() == 2 || condition.h() == 5) {
                boolean match = wildcard(wanted).matcher(text).matches();
                return condition.h() == 2 ? match : !match;
            }
            order = text.compareToIgnoreCase(wanted);
        } else if (condition.b() == 2 || condition.b() == 4) {
            if (cell == null || cell.o() != HSSFCell.NUMERIC)
                return condition.h() == 5;
            order = Double.compare(cell.h(), condition.c());
        } else {
            return true;
        }
        switch (condition.h()) {
            case 1:
                return order < 0;
            case 2:
                return order == 0;
            case 3:
                return order <= 0;
            case 4:
                return order > 0;
            case 5:
                return order != 0;
            default:
                return order >= 0;
        }
    }

    private static java.util.regex.Pattern wildcard(String text) {
        StringBuilder regex = new StringBuilder();
        for (int k = 0; k < text.length(); k++) {
            char ch = text.charAt(k);
            if (ch == '~' && k + 1 < text.length()) {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(text.charAt(++k))));
            } else if (ch == '*') {
                regex.append(".*");
            } else if (ch == '?') {
                regex.append('.');
            } else {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(ch)));
            }
        }
        return java.util.regex.Pattern.compile(regex.toString(), java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL);
    }

    /** The cell's value as shown (numbers in the cell's number format). */
    private static String shown(HSSFCell cell) {
        if (cell == null)
            return "";
        if (cell.o() == HSSFCell.NUMERIC) {
            String format = HSSFDataFormat.a(cell.m().c(), cell.a);
            return HSSFDataFormatter.format(cell.h(), format == null ? "General" : format, cell.i());
        }
        return cell.r();
    }

    /** The filters of the (absolute) column, or null. */
    public ArrayList<ColumnFilter> b(int column) {
        ColumnFilter filter = a(column - Math.max(0, firstCol));
        if (filter == null)
            return null;
        ArrayList<ColumnFilter> list = new ArrayList<>();
        list.add(filter);
        return list;
    }
}
