package org.apache.poi.hssf.usermodel;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.b.CellRangeAddress;
import org.apache.poi.hssf.record.formula.Ptg;

/**
 * The data validations of a sheet. Type codes o(): 0 custom formula, 1 date, 2 decimal, 3 list, 4 any value,
 * 5 text length, 6 time, 7 whole number; operators m(): 0 between, 1 equal, 2 greater, 3 greater or equal,
 * 4 less, 5 less or equal, 6 not between, 7 not equal; error styles j(): 0 information, 1 stop, 2 warning.
 */
public class DataValidations {

    /** One validation: its ranges, type, operator, formulas, flags and texts. */
    public static class DataValidation {
        public final List<CellRangeAddress> ranges = new ArrayList<>();
        public int type;
        public int operator;
        public Ptg[] formula1;
        public Ptg[] formula2;
        public boolean dropDown = true;
        public boolean allowBlank = true;
        public boolean showError = true;
        public int errorStyle = 1;
        public boolean showPrompt = true;
        public String errorTitle;
        public String errorText;
        public String promptTitle;
        public String promptText;

        public int o() {
            return type;
        }

        public int m() {
            return operator;
        }

        public Ptg[] d() {
            return formula1;
        }

        public Ptg[] e() {
            return formula2;
        }

        public boolean r() {
            return dropDown;
        }

        public boolean s() {
            return allowBlank;
        }

        public boolean k() {
            return showError;
        }

        public int j() {
            return errorStyle;
        }

        public boolean l() {
            return showPrompt;
        }

        public String h() {
            return errorTitle;
        }

        public String i() {
            return errorText;
        }

        public String f() {
            return promptTitle;
        }

        public String g() {
            return promptText;
        }

        public int p() {
            return ranges.size();
        }

        public CellRangeAddress d(int index) {
            return ranges.get(index);
        }

        /** Whether one of the validation's ranges holds the cell. */
        boolean holds(int row, int column) {
            for (CellRangeAddress range : ranges) {
                if (range.isInRange(row, column))
                    return true;
            }
            return false;
        }

        /** A copy with copies of the ranges. */
        DataValidation copy() {
            DataValidation copy = new DataValidation();
            for (CellRangeAddress range : ranges)
                copy.ranges.add(new CellRangeAddress(range));
            copy.type = type;
            copy.operator = operator;
            copy.formula1 = formula1;
            copy.formula2 = formula2;
            copy.dropDown = dropDown;
            copy.allowBlank = allowBlank;
            copy.showError = showError;
            copy.errorStyle = errorStyle;
            copy.showPrompt = showPrompt;
            copy.errorTitle = errorTitle;
            copy.errorText = errorText;
            copy.promptTitle = promptTitle;
            copy.promptText = promptText;
            return copy;
        }
    }

    /** What a range meets: b validations, and c whether the range lies within the (first) one found. */
    public static class RangeValidations {
        public int b;
        public boolean c;
    }

    public final List<DataValidation> validations = new ArrayList<>();
    private DataValidation current;

    /** Starts a validation. */
    public void a() {
        current = new DataValidation();
    }

    public void a(CellRangeAddress range) {
        current.ranges.add(range);
    }

    public void b(int type) {
        current.type = type;
    }

    public void a(int operator) {
        current.operator = operator;
    }

    public void a(Ptg[] formula) {
        current.formula1 = formula;
    }

    public void b(Ptg[] formula) {
        current.formula2 = formula;
    }

    public void b(boolean dropDown) {
        current.dropDown = dropDown;
    }

    public void a(boolean allowBlank) {
        current.allowBlank = allowBlank;
    }

    public void c(boolean showError) {
        current.showError = showError;
    }

    public void c(int errorStyle) {
        current.errorStyle = errorStyle;
    }

    public void a(String errorTitle) {
        current.errorTitle = errorTitle;
    }

    public void b(String errorText) {
        current.errorText = errorText;
    }

    public void d(boolean showPrompt) {
        current.showPrompt = showPrompt;
    }

    public void c(String promptTitle) {
        current.promptTitle = promptTitle;
    }

    public void d(String promptText) {
        current.promptText = promptText;
    }

    /** Ends the validation being built. */
    public void b() {
        if (current != null && !current.ranges.isEmpty())
            validations.add(current);
        current = null;
    }

    /** The number of validations. */
    public int c() {
        return validations.size();
    }

    /** The validation at index. */
    public DataValidation d(int index) {
        return validations.get(index);
    }

    /** Whether a validation holds the cell. */
    public boolean a(int row, int column) {
        return b(row, column) != null;
    }

    /** The validation that holds the cell, or null. */
    public DataValidation b(int row, int column) {
        for (DataValidation validation : validations) {
            if (validation.holds(row, column))
                return validation;
        }
        return null;
    }

    /** The first validation that overlaps the range, or null; result (when given) counts them. */
    public DataValidation a(CellRangeAddress range, RangeValidations result) {
        DataValidation found = null;
        int count = 0;
        for (DataValidation validation : validations) {
            for (CellRangeAddress part : validation.ranges) {
                if (part.intersects(range)) {
                    if (found == null)
                        found = validation;
                    count++;
                    break;
                }
            }
        }
        if (result != null) {
            result.b = count;
            result.c = found != null && within(range, found);
        }
        return found;
    }

    /** Whether every cell of the range is in one of the validation's ranges. */
    private static boolean within(CellRangeAddress range, DataValidation validation) {
        List<CellRangeAddress> rest = new ArrayList<>();
        rest.add(range);
        for (CellRangeAddress part : validation.ranges) {
            List<CellRangeAddress> left = new ArrayList<>();
            for (CellRangeAddress piece : rest)
                left.addAll(subtract(piece, part));
            rest = left;
        }
        return rest.isEmpty();
    }

    /** The parts of the range outside the hole (up to four rectangles). */
    public static List<CellRangeAddress> subtract(CellRangeAddress range, CellRangeAddress hole) {
        List<CellRangeAddress> parts = new ArrayList<>();
        if (!range.intersects(hole)) {
            parts.add(range);
            return parts;
        }
        if (range.a < hole.a)
            parts.add(new CellRangeAddress(range.a, hole.a - 1, range.b, range.d));
        if (range.c > hole.c)
            parts.add(new CellRangeAddress(hole.c + 1, range.c, range.b, range.d));
        int top = Math.max(range.a, hole.a), bottom = Math.min(range.c, hole.c);
        if (range.b < hole.b)
            parts.add(new CellRangeAddress(top, bottom, range.b, hole.b - 1));
        if (range.d > hole.d)
            parts.add(new CellRangeAddress(top, bottom, hole.d + 1, range.d));
        return parts;
    }

    /** Copies of the validations (to put back with a(ArrayList)). */
    public ArrayList<DataValidation> f() {
        ArrayList<DataValidation> copies = new ArrayList<>();
        for (DataValidation validation : validations)
            copies.add(validation.copy());
        return copies;
    }

    /** Puts back the validations that f() copied. */
    public void a(ArrayList<DataValidation> saved) {
        validations.clear();
        for (DataValidation validation : saved)
            validations.add(validation.copy());
    }

    /** The cells of a range merged into one: they take the validation of its first cell. */
    public void b(CellRangeAddress range) {
        DataValidation first = b(range.a, range.b);
        for (DataValidation validation : validations) {
            List<CellRangeAddress> kept = new ArrayList<>();
            for (CellRangeAddress part : validation.ranges)
                kept.addAll(subtract(part, range));
            validation.ranges.clear();
            validation.ranges.addAll(kept);
        }
        if (first != null)
            first.ranges.add(new CellRangeAddress(range));
        e();
    }

    /**
     * Whether the cell's value passes the validation, which is at the cell (formulas are read as if
     * written in the first cell of the validation's first range; an empty cell passes when blanks are
     * allowed).
     */
    public static boolean a(DataValidation rule, int row, int column, HSSFWorkbook workbook, HSSFCell cell) {
        if (rule == null || rule.type == 4)
            return true;
        if (cell == null || cell.c == HSSFCell.BLANK || cell.o() == HSSFCell.STRING && cell.j().length() == 0)
            return rule.allowBlank;
        CellRangeAddress base = rule.ranges.isEmpty() ? new CellRangeAddress(row, row, column, column) : rule.ranges.get(0);
        int rows = row - base.a, columns = column - base.b;
        Evaluator evaluator = new Evaluator(workbook);
        HSSFSheet sheet = cell.p();
        Object value = evaluator.value(sheet, row, column);
        try {
            switch (rule.type) {
                case 0:
                    return Evaluator.bool(evaluator.single(evaluate(evaluator, rule.formula1, sheet, rows, columns, row, column), row, column));
                case 3:
                    return inList(evaluator, rule, sheet, rows, columns, row, column, value);
                case 5:
                    return compare(rule, Evaluator.text(value).length(), evaluator, sheet, rows, columns, row, column);
                default:
                    if (!(value instanceof Double))
                        return false;
                    double number = (Double) value;
                    if (rule.type == 7 && number != Math.floor(number))
                        return false;
                    return compare(rule, number, evaluator, sheet, rows, columns, row, column);
            }
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static Object evaluate(Evaluator evaluator, Ptg[] formula, HSSFSheet sheet, int rows, int columns, int row, int column) {
        if (formula == null)
            return null;
        Ptg[] moved = Ptg.c(formula);
        org.apache.poi.hssf.record.formula.FormulaShifter.a(moved, rows, columns);
        return evaluator.evaluate(moved, sheet, row, column);
    }

    private static boolean compare(DataValidation rule, double x, Evaluator evaluator, HSSFSheet sheet, int rows, int columns, int row, int column) {
        double first = Evaluator.number(evaluator.single(evaluate(evaluator, rule.formula1, sheet, rows, columns, row, column), row, column));
        double second = rule.operator == 0 || rule.operator == 6
                ? Evaluator.number(evaluator.single(evaluate(evaluator, rule.formula2, sheet, rows, columns, row, column), row, column)) : 0;
        switch (rule.operator) {
            case 0:
                return x >= Math.min(first, second) && x <= Math.max(first, second);
            case 1:
                return x == first;
            case 2:
                return x > first;
            case 3:
                return x >= first;
            case 4:
                return x < first;
            case 5:
                return x <= first;
            case 6:
                return x < Math.min(first, second) || x > Math.max(first, second);
            default:
                return x != first;
        }
    }

    /** The items a list validation offers at the cell of the sheet: its written list or its cells' values, in order. */
    public static List<String> listItems(DataValidation rule, int row, int column, HSSFWorkbook workbook, HSSFSheet sheet) {
        List<String> items = new ArrayList<>();
        if (rule == null || rule.type != 3)
            return items;
        CellRangeAddress base = rule.ranges.isEmpty() ? new CellRangeAddress(row, row, column, column) : rule.ranges.get(0);
        Evaluator evaluator = new Evaluator(workbook);
        Object list = evaluate(evaluator, rule.formula1, sheet, row - base.a, column - base.b, row, column);
        if (list instanceof String) {
            for (String item : ((String) list).split(((String) list).indexOf('\0') >= 0 ? "\0" : ","))
                items.add(item.trim());
            return items;
        }
        for (Object[] line : evaluator.grid(list, row, column)) {
            for (Object item : line) {
                if (item != null)
                    items.add(Evaluator.text(item));
            }
        }
        return items;
    }

    /** Whether the value is one of the list's: a written list (items between commas or zero characters) or cells. */
    private static boolean inList(Evaluator evaluator, DataValidation rule, HSSFSheet sheet, int rows, int columns, int row, int column, Object value) {
        Object list = evaluate(evaluator, rule.formula1, sheet, rows, columns, row, column);
        if (list instanceof String) {
            String text = Evaluator.text(value);
            for (String item : ((String) list).split(((String) list).indexOf('\0') >= 0 ? "\0" : ",")) {
                if (item.trim().equalsIgnoreCase(text.trim()))
                    return true;
            }
            return false;
        }
        for (Object[] line : evaluator.grid(list, row, column)) {
            for (Object item : line) {
                if (item != null && Evaluator.compare(item, value) == 0)
                    return true;
            }
        }
        return false;
    }

    /** Drops the validations that no longer hold any cells. */
    public void e() {
        validations.removeIf(v -> v.ranges.isEmpty());
    }
}
