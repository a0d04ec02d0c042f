/*
 * Evaluates formulas held as token arrays in reverse Polish order, calling itself recursively
 * whenever a formula reads another formula cell. all() walks the formula cells of every sheet and
 * hands each one to cell(). cell() runs evaluate() on the tokens, reduces the result to one value
 * with single(), and writes it back with store(). The identity map state marks a cell FALSE while
 * it is being calculated and TRUE once it is done, so each cell is computed at most once per
 * Evaluator and a cycle reads 0 instead of recursing. Errors travel as Err values on the stack or
 * as a thrown Fail, which cell(), the operators and the function call turn back into values.
 */
package org.apache.poi.hssf.usermodel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.record.NameRecord;
import org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate;
import org.apache.poi.hssf.record.formula.Area3DPtg;
import org.apache.poi.hssf.record.formula.ArrayPtg;
import org.apache.poi.hssf.record.formula.AttrPtg;
import org.apache.poi.hssf.record.formula.BoolPtg;
import org.apache.poi.hssf.record.formula.ExpPtg;
import org.apache.poi.hssf.record.formula.FuncPtg;
import org.apache.poi.hssf.record.formula.MemPtg;
import org.apache.poi.hssf.record.formula.MissingArgPtg;
import org.apache.poi.hssf.record.formula.NamePtg;
import org.apache.poi.hssf.record.formula.NumberPtg;
import org.apache.poi.hssf.record.formula.OperatorPtg;
import org.apache.poi.hssf.record.formula.ParenthesisPtg;
import org.apache.poi.hssf.record.formula.Ptg;
import org.apache.poi.hssf.record.formula.Ref3DPtg;
import org.apache.poi.hssf.record.formula.RefErrorPtg;
import org.apache.poi.hssf.record.formula.RefPtg;
import org.apache.poi.hssf.record.formula.StringPtg;
import org.apache.poi.hssf.record.formula.IntPtg;
import org.apache.poi.hssf.record.formula.eval.ErrorConstants;
import org.apache.poi.hssf.record.formula.AreaPtg;
import org.apache.poi.hssf.record.formula.ErrPtg;

/**
 * Calculates formulas: each formula cell once per pass, the cells it reads first, keeping the result
 * in the cell's record. Values are Double, String, Boolean, Err, null (blank), Area (cells) and
 * Object[][] (arrays).
 */
final class Evaluator {

    /** An error value. */
    static final class Err {
        /**
         * The code passed at construction; of() maps codes back to the shared instances below.
         */
        final int code;

        private Err(int code) {
            this.code = code;
        }

        /**
         * The constructor is private, so these seven are the only Err instances, and errors can be
         * compared by reference.
         */
        static final Err NULL = new Err(ErrorConstants.NULL), DIV0 = new Err(ErrorConstants.DIV0), VALUE = new Err(ErrorConstants.VALUE), REF = new Err(ErrorConstants.REF),
                NAME = new Err(ErrorConstants.NAME), NUM = new Err(ErrorConstants.NUM), NA = new Err(ErrorConstants.NA);

        /**
         * A code not listed here, VALUE's own code included, falls to the default and gives VALUE.
         */
        static Err of(int code) {
            switch (code) {
                case ErrorConstants.NULL: return NULL;
                case ErrorConstants.DIV0: return DIV0;
                case ErrorConstants.REF: return REF;
                case ErrorConstants.NAME: return NAME;
                case ErrorConstants.NUM: return NUM;
                case ErrorConstants.NA: return NA;
                default: return VALUE;
            }
        }
    }

    /** A thrown error value: stops a calculation with that error as its result. */
    static final class Fail extends RuntimeException {
        final Err error;

        Fail(Err error) {
            // No message and no cause, with suppression and stack trace capture turned off, which
            // makes the exception cheap to throw as a way of carrying a value.
            super(null, null, false, false);
            this.error = error;
        }
    }

    /** A rectangle of cells of a sheet. */
    static final class Area {
        final HSSFSheet sheet;
        final int firstRow, lastRow, firstColumn, lastColumn;

        Area(HSSFSheet sheet, int firstRow, int lastRow, int firstColumn, int lastColumn) {
            this.sheet = sheet;
            this.firstRow = firstRow;
            this.lastRow = lastRow;
            this.firstColumn = firstColumn;
            this.lastColumn = lastColumn;
        }

        /**
         * Bounds are inclusive on both ends: rows 2 to 4 give 3 rows, and a single cell gives 1.
         */
        int rows() {
            return lastRow - firstRow + 1;
        }

        int columns() {
            return lastColumn - firstColumn + 1;
        }
    }

    /** A missing argument. */
    static final Object MISSING = new Object();

    final HSSFWorkbook workbook;
    /**
     * Keys are compared by reference, as IdentityHashMap does. An absent key means not started,
     * FALSE means in progress, and TRUE means finished. The map is never cleared, so results hold
     * for the life of this Evaluator.
     */
    private final Map<HSSFCell, Boolean> state = new IdentityHashMap<>();
    /**
     * Counts finished cells. A second all() finds every cell already marked, so it returns the
     * same count without recalculating anything.
     */
    private int calculated;
    /** The cell being calculated (for ROW(), COLUMN() and relative names). */
    HSSFCell current;

    Evaluator(HSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    /** Calculates every formula of the workbook; answers how many there are. */
    int all() {
        // Cells that were computed earlier as dependencies of other formulas are skipped when this
        // loop reaches them.
        for (HSSFSheet sheet : workbook.sheets()) {
            for (HSSFCell cell : sheet.formulaCells())
                cell(cell);
        }
        return calculated;
    }

    /** Calculates a formula cell (once per pass) and keeps its result. */
    void cell(HSSFCell cell) {
        // Both in-progress and finished cells return here, so a direct call never recomputes a
        // cell or re-enters one.
        Boolean done = state.get(cell);
        if (done != null)
            return;
        // The mark is set before evaluation so that value() can see a path leading back to this
        // cell and stop the cycle.
        state.put(cell, Boolean.FALSE);
        // The outer cell is saved and restored in finally, so that after a nested dependency is
        // computed, current points at the formula that asked for it.
        HSSFCell saved = current;
        current = cell;
        Object value;
        try {
            // The last two arguments go where evaluate() and single() take the row and column, so
            // an area result is reduced as seen from this cell's position.
            value = single(evaluate(cell.s(), cell.p(), cell.e(), cell.q()), cell.e(), cell.q());
        } catch (Fail f) {
            value = f.error;
        } catch (StackOverflowError e) {
            value = Err.VALUE;
        } catch (RuntimeException e) {
            value = Err.VALUE;
        } finally {
            current = saved;
        }
        // The value is stored even when it is an error, so readers of the cell see that error.
        store(cell, value);
        // TRUE is set only after storing, so later value() calls read the stored result instead of
        // recalculating.
        state.put(cell, Boolean.TRUE);
        calculated++;
    }

    private static void store(HSSFCell cell, Object value) {
        // Only formula record aggregates receive a result. Any value not matched below, such as
        // null for a blank, is stored as 0.0.
        if (!(cell.d instanceof FormulaRecordAggregate))
            return;
        FormulaRecordAggregate record = (FormulaRecordAggregate) cell.d;
        if (value instanceof Double)
            record.a(((Double) value).doubleValue());
        else if (value instanceof String)
            record.a((String) value);
        else if (value instanceof Boolean)
            record.a(((Boolean) value).booleanValue());
        else if (value instanceof Err)
            record.error(((Err) value).code);
        else
            record.a(0.0);
    }

    /** The value of a cell of a sheet (a formula's result, calculated first). */
    Object value(HSSFSheet sheet, int row, int column) {
        // A missing cell object reads as blank, null.
        HSSFCell cell = sheet.d(row, column);
        if (cell == null)
            return null;
        if (cell.c == HSSFCell.FORMULA) {
            if (state.get(cell) == Boolean.FALSE)
                return 0.0; // a circular reference reads the last result: none yet
            // A TRUE mark also reaches this call, which returns at once; only the FALSE case above
            // is treated as a cycle.
            cell(cell);
        }
        // a formula's value is its result, of the type o() tells
        switch (cell.o()) {
            case HSSFCell.NUMERIC:
                return cell.h();
            case HSSFCell.STRING:
                return cell.j().toString();
            case HSSFCell.BOOLEAN:
                return cell.k();
            // A stored error code becomes its shared Err, so errors flow on to the formulas that
            // read the cell.
            case HSSFCell.ERROR:
                return Err.of(cell.l());
            default:
                return null;
        }
    }

    /** Evaluates tokens in reverse Polish order on the sheet at the cell. */
    Object evaluate(Ptg[] tokens, HSSFSheet sheet, int row, int column) {
        // No tokens at all gives #VALUE!.
        if (tokens == null || tokens.length == 0)
            return Err.VALUE;
        Deque<Object> stack = new ArrayDeque<>();
        for (Ptg token : tokens) {
            // Only the SUM attribute acts: it pops one operand and pushes the SUM of it. Any other
            // attribute leaves the stack untouched.
            if (token instanceof AttrPtg) {
                AttrPtg attr = (AttrPtg) token;
                if (attr.is(AttrPtg.SUM)) {
                    Object x = pop(stack);
                    stack.push(Functions.call(this, "SUM", new Object[]{x}, row, column));
                }
                continue;
            }
            // These tokens carry only structure and push no value.
            if (token instanceof MemPtg || token instanceof ParenthesisPtg)
                continue;
            if (token instanceof OperatorPtg) {
                OperatorPtg op = (OperatorPtg) token;
                if (op.operandCount() == 1) {
                    Object x = pop(stack);
                    stack.push(unary(op.sid, x, row, column));
                } else {
                    // The right operand is on top, so it is popped first: for A1-B1 the tokens are
                    // A1 B1 minus, giving y = B1 and x = A1.
                    Object y = pop(stack);
                    Object x = pop(stack);
                    stack.push(binary(op.sid, x, y, row, column));
                }
                continue;
            }
            if (token instanceof FuncPtg) {
                FuncPtg func = (FuncPtg) token;
                Object[] args = new Object[func.argCount];
                // Filling from the end puts arguments back in written order: for f(1,2) the tokens
                // 1 2 f put 2 in args[1] and 1 in args[0]. An empty stack gives MISSING for the
                // leading slots.
                for (int k = args.length - 1; k >= 0; k--)
                    args[k] = pop(stack);
                String name;
                // An external function's name arrives as its first argument; that argument is
                // stripped off and the rest shift down by one. A non-text name gives #NAME?.
                if (func.index == FuncPtg.EXTERNAL) {
                    if (args.length == 0 || !(args[0] instanceof String)) {
                        stack.push(Err.NAME);
                        continue;
                    }
                    name = (String) args[0];
                    Object[] rest = new Object[args.length - 1];
                    System.arraycopy(args, 1, rest, 0, rest.length);
                    args = rest;
                } else {
                    name = func.name();
                }
                Object result;
                try {
                    // An unknown name gives #NAME?. A Fail thrown by the function becomes the
                    // pushed value, and the remaining tokens still run.
                    result = name == null ? Err.NAME : Functions.call(this, name, args, row, column);
                } catch (Fail f) {
                    result = f.error;
                }
                stack.push(result);
                continue;
            }
            // Every other token is an operand pushed as a value.
            stack.push(operand(token, sheet, row, column));
        }
        // Only the top value is the result; anything left below it is ignored.
        return stack.isEmpty() ? Err.VALUE : stack.pop();
    }

    private static Object pop(Deque<Object> stack) {
        // Popping an empty stack gives MISSING instead of throwing.
        return stack.isEmpty() ? MISSING : stack.pop();
    }

    private Object operand(Ptg token, HSSFSheet sheet, int row, int column) {
        if (token instanceof NumberPtg)
            return ((NumberPtg) token).a;
        // Integers become Double, so every number is handled as one type.
        if (token instanceof IntPtg)
            return (double) ((IntPtg) token).a;
        if (token instanceof StringPtg)
            return ((StringPtg) token).a;
        if (token instanceof BoolPtg)
            return ((BoolPtg) token).a;
        if (token instanceof ErrPtg)
            return Err.of(((ErrPtg) token).code);
        if (token instanceof MissingArgPtg)
            return MISSING;
        if (token instanceof RefErrorPtg)
            return Err.REF;
        if (token instanceof ArrayPtg) {
            ArrayPtg array = (ArrayPtg) token;
            Object[][] values = new Object[array.rows][array.columns];
            for (int r = 0; r < array.rows; r++) {
                for (int c = 0; c < array.columns; c++) {
                    // Values are flat in row-major order: with 2 columns, index 3 is row 1, column
                    // 1.
                    Object v = array.values[r * array.columns + c];
                    if (v instanceof ArrayPtg.ErrorCode)
                        v = Err.of(((ArrayPtg.ErrorCode) v).code);
                    values[r][c] = v;
                }
            }
            return values;
        }
        if (token instanceof Ref3DPtg || token instanceof Area3DPtg) {
            int externSheet = token instanceof Ref3DPtg ? ((Ref3DPtg) token).externSheet : ((Area3DPtg) token).externSheet;
            HSSFSheet target = workbook.f(workbook.j.sheetOf(externSheet));
            // A 3D token whose sheet cannot be found gives #REF!.
            if (target == null)
                return Err.REF;
            if (token instanceof Ref3DPtg) {
                Ref3DPtg ref = (Ref3DPtg) token;
                // A single cell becomes a 1x1 Area, so references and ranges are handled alike
                // further on.
                return new Area(target, ref.row, ref.row, ref.column, ref.column);
            }
            Area3DPtg area = (Area3DPtg) token;
            return new Area(target, area.firstRow, area.lastRow, area.firstColumn, area.lastColumn);
        }
        if (token instanceof RefPtg) {
            RefPtg ref = (RefPtg) token;
            // An offset reference is resolved against the row and column being evaluated.
            if (ref.offsets)
                ref = ref.resolve(row, column);
            return new Area(sheet, ref.row, ref.row, ref.column, ref.column);
        }
        if (token instanceof AreaPtg) {
            AreaPtg area = (AreaPtg) token;
            if (area.offsets)
                area = area.resolve(row, column);
            return new Area(sheet, area.firstRow, area.lastRow, area.firstColumn, area.lastColumn);
        }
        if (token instanceof NamePtg) {
            NamePtg name = (NamePtg) token;
            if (name.external)
                return workbook.j.externalName(name.externSheet, name.index);
            // The token's index is one-based: index 1 reads record 0. A missing record gives
            // #NAME?.
            NameRecord record = workbook.h(name.index - 1);
            if (record == null)
                return Err.NAME;
            // A positive sheet number selects sheet number - 1; 0 means the calling sheet, which
            // is also used when the scoped sheet is not found. The definition is evaluated with
            // the caller's row and column.
            HSSFSheet scope = record.field_6_sheetNumber > 0 ? workbook.f(record.field_6_sheetNumber - 1) : sheet;
            return evaluate(record.field_13_name_definition, scope != null ? scope : sheet, row, column);
        }
        // These tokens, and any token type not handled above, give #VALUE!.
        if (token instanceof ExpPtg)
            return Err.VALUE;
        return Err.VALUE;
    }

    // ---- values

    /** The single value of an operand as a cell formula at (row, column) sees it (an area gives its cell in that row or column). */
    Object single(Object v, int row, int column) {
        // Implicit intersection: a column area covering rows 0 to 4, read from a cell in row 2,
        // gives its row-2 cell. A cell outside the area, or a 2D area, gives #VALUE!.
        if (v instanceof Area) {
            Area a = (Area) v;
            if (a.rows() == 1 && a.columns() == 1)
                return value(a.sheet, a.firstRow, a.firstColumn);
            if (a.columns() == 1 && row >= a.firstRow && row <= a.lastRow)
                return value(a.sheet, row, a.firstColumn);
            if (a.rows() == 1 && column >= a.firstColumn && column <= a.lastColumn)
                return value(a.sheet, a.firstRow, column);
            return Err.VALUE;
        }
        if (v instanceof Object[][]) {
            Object[][] arr = (Object[][]) v;
            // An array gives its top-left element; an empty array gives #VALUE!.
            return arr.length > 0 && arr[0].length > 0 ? arr[0][0] : Err.VALUE;
        }
        // A missing argument reads as blank.
        if (v == MISSING)
            return null;
        return v;
    }

    /** A number of a value (blank 0, text parsed, errors thrown). */
    static double number(Object v) {
        // Blank and missing read as 0, TRUE reads as 1, and an error is thrown as a Fail so the
        // caller's catch turns it into the result.
        if (v == null || v == MISSING)
            return 0;
        if (v instanceof Double)
            return (Double) v;
        if (v instanceof Boolean)
            return (Boolean) v ? 1 : 0;
        if (v instanceof Err)
            throw new Fail((Err) v);
        if (v instanceof String) {
            Double parsed = parse((String) v);
            if (parsed == null)
                throw new Fail(Err.VALUE);
            return parsed;
        }
        throw new Fail(Err.VALUE);
    }

    /** A number of text as a cell would take it: plain, with %, or a date or time; null when none. */
    static Double parse(String s) {
        String text = s.trim();
        if (text.isEmpty())
            return null;
        try {
            // The percent sign is removed before the rest is trimmed: "50 %" gives 0.5.
            if (text.endsWith("%"))
                return Double.parseDouble(text.substring(0, text.length() - 1).trim()) / 100;
            // Commas are removed first: "1,234" gives 1234.
            return Double.parseDouble(text.replace(",", ""));
        } catch (NumberFormatException e) {
            // When either parse fails, the text is tried as a date or time; a null from that means
            // the text is not a number.
            return Functions.dateValue(text);
        }
    }

    /** The text of a value. */
    static String text(Object v) {
        // Blank becomes "", numbers are formatted by NumberText, and truth values become
        // upper-case words.
        if (v == null || v == MISSING)
            return "";
        if (v instanceof String)
            return (String) v;
        if (v instanceof Double)
            return org.apache.poi.hssf.record.formula.NumberText.format((Double) v);
        if (v instanceof Boolean)
            return (Boolean) v ? "TRUE" : "FALSE";
        if (v instanceof Err)
            throw new Fail((Err) v);
        throw new Fail(Err.VALUE);
    }

    /** A truth value of a value. */
    static boolean bool(Object v) {
        // Numbers are true when nonzero. Text counts only as TRUE or FALSE, ignoring case; any
        // other text gives #VALUE!.
        if (v == null || v == MISSING)
            return false;
        if (v instanceof Boolean)
            return (Boolean) v;
        if (v instanceof Double)
            return (Double) v != 0;
        if (v instanceof Err)
            throw new Fail((Err) v);
        if (v instanceof String) {
            if (((String) v).equalsIgnoreCase("TRUE"))
                return true;
            if (((String) v).equalsIgnoreCase("FALSE"))
                return false;
        }
        throw new Fail(Err.VALUE);
    }

    private Object unary(int op, Object x, int row, int column) {
        try {
            if (x instanceof Area || x instanceof Object[][])
                return map(x, v -> unary(op, v, row, column), row, column);
            double v = number(single(x, row, column));
            // PERCENT divides by 100, so 50 gives 0.5; any other operator, such as unary plus,
            // returns the number as is.
            switch (op) {
                case OperatorPtg.UNARY_MINUS:
                    return -v;
                case OperatorPtg.PERCENT:
                    return v / 100;
                default:
                    return v;
            }
        } catch (Fail f) {
            return f.error;
        }
    }

    /**
     * A function from one value to another, passed to map().
     */
    private interface Op {
        Object apply(Object v);
    }

    /** Applies an operation to each value of an array (a formula's single cell takes the first). */
    private Object map(Object x, Op op, int row, int column) {
        if (x instanceof Area && ((Area) x).rows() * ((Area) x).columns() > 1) {
            Object single = single(x, row, column);
            if (!(single instanceof Err) || ((Area) x).rows() == 1 || ((Area) x).columns() == 1)
                return op.apply(single);
        }
        // The result is op applied to the value single() picks for this position: a minus on a
        // column area covering rows 0 to 2, read from row 1, negates the row-1 value.
        return op.apply(single(x, row, column));
    }

    private Object binary(int op, Object x, Object y, int row, int column) {
        if (op == OperatorPtg.RANGE) {
            // The range is the bounding rectangle: rows 0-1 with columns 0-1, joined to row 2 and
            // column 2, gives rows 0-2 and columns 0-2. Different sheets or a non-area operand
            // give #REF!.
            if (x instanceof Area && y instanceof Area && ((Area) x).sheet == ((Area) y).sheet) {
                Area a = (Area) x, b = (Area) y;
                return new Area(a.sheet, Math.min(a.firstRow, b.firstRow), Math.max(a.lastRow, b.lastRow),
                        Math.min(a.firstColumn, b.firstColumn), Math.max(a.lastColumn, b.lastColumn));
            }
            return Err.REF;
        }
        if (op == OperatorPtg.INTERSECTION) {
            if (x instanceof Area && y instanceof Area) {
                Area a = (Area) x, b = (Area) y;
                // The intersection is the overlap: rows 0-4 with columns 0-2, against rows 2-6
                // with columns 1-3, gives rows 2-4 and columns 1-2. No overlap gives #NULL!, and
                // the result takes the left area's sheet.
                int r1 = Math.max(a.firstRow, b.firstRow), r2 = Math.min(a.lastRow, b.lastRow);
                int c1 = Math.max(a.firstColumn, b.firstColumn), c2 = Math.min(a.lastColumn, b.lastColumn);
                if (r1 > r2 || c1 > c2)
                    return Err.NULL;
                return new Area(a.sheet, r1, r2, c1, c2);
            }
            return Err.VALUE;
        }
        // All remaining operators work on single values.
        Object a = single(x, row, column);
        Object b = single(y, row, column);
        try {
            switch (op) {
                case OperatorPtg.ADD:
                    return result(number(a) + number(b));
                case OperatorPtg.SUBTRACT:
                    return result(number(a) - number(b));
                case OperatorPtg.MULTIPLY:
                    return result(number(a) * number(b));
                case OperatorPtg.DIVIDE: {
                    // The divisor is converted first, so when both operands are errors the
                    // divisor's error wins: #N/A / #DIV/0! gives #DIV/0!.
                    double d = number(b);
                    double n = number(a);
                    if (d == 0)
                        return Err.DIV0;
                    return result(n / d);
                }
                case OperatorPtg.POWER: {
                    double base = number(a), exp = number(b);
                    // 0^0 gives #NUM!. Other results that are not finite, such as (-8)^0.5, are
                    // caught by result().
                    if (base == 0 && exp == 0)
                        return Err.NUM;
                    return result(Math.pow(base, exp));
                }
                case OperatorPtg.CONCAT:
                    // text() throws on errors, so "a" & #N/A gives #N/A.
                    return text(a) + text(b);
                default:
                    // The comparison operators are handled by compare().
                    return compare(op, a, b);
            }
        } catch (Fail f) {
            return f.error;
        }
    }

    /** A number result, #NUM! for what is not a finite number. */
    static Object result(double v) {
        // Overflow also lands here: 1e308 * 10 is infinite and gives #NUM!.
        if (Double.isNaN(v) || Double.isInfinite(v))
            return Err.NUM;
        return v;
    }

    private static Object compare(int op, Object a, Object b) {
        // Errors propagate before any comparison is made, with the left operand checked first.
        if (a instanceof Err)
            return a;
        if (b instanceof Err)
            return b;
        int c = compare(a, b);
        switch (op) {
            case OperatorPtg.LESS:
                return c < 0;
            case OperatorPtg.LESS_EQUAL:
                return c <= 0;
            case OperatorPtg.EQUAL:
                return c == 0;
            case OperatorPtg.GREATER_EQUAL:
                return c >= 0;
            case OperatorPtg.GREATER:
                return c > 0;
            default:
                // Any operator not listed above is treated as not-equal.
                return c != 0;
        }
    }

    /** Orders values as comparisons do: numbers before text before truth values; text ignoring case; blank as 0, "" or FALSE. */
    static int compare(Object a, Object b) {
        if (a == null || a == MISSING)
            a = b instanceof String ? "" : b instanceof Boolean ? Boolean.FALSE : (Object) 0.0;
        if (b == null || b == MISSING)
            b = a instanceof String ? "" : a instanceof Boolean ? Boolean.FALSE : (Object) 0.0;
        int ka = kind(a), kb = kind(b);
        // Values of different kinds compare by kind alone, so 5 < "a" < FALSE.
        if (ka != kb)
            return ka - kb;
        if (a instanceof Double)
            return Double.compare((Double) a, (Double) b);
        if (a instanceof String)
            return ((String) a).compareToIgnoreCase((String) b);
        return Boolean.compare((Boolean) a, (Boolean) b);
    }

    private static int kind(Object v) {
        return v instanceof Double ? 0 : v instanceof String ? 1 : 2;
    }

    /** The values of arguments, areas and arrays spread out, for functions over many values. */
    List<Object> values(Object[] args, int row, int column) {
        List<Object> list = new ArrayList<>();
        // Arguments are spread in order into one flat list.
        for (Object arg : args)
            spread(arg, list, row, column);
        return list;
    }

    /** The values of an area or array in row order (blank cells as null), or the single value. */
    void spread(Object arg, List<Object> list, int row, int column) {
        if (arg instanceof Area) {
            Area a = (Area) arg;
            // The area's end is clipped by values read from the sheet, but never below the area's
            // first row or column, so at least the first row and column are visited.
            int lastRow = Math.min(a.lastRow, Math.max(a.sheet.g, a.firstRow));
            int lastColumn = Math.min(a.lastColumn, Math.max(a.sheet.n() - 1, a.firstColumn));
            for (int r = a.firstRow; r <= lastRow; r++) {
                HSSFRow rowModel = a.sheet.d(r);
                for (int c = a.firstColumn; c <= lastColumn; c++)
                    list.add(rowModel == null || rowModel.b(c) == null ? null : value(a.sheet, r, c));
            }
        } else if (arg instanceof Object[][]) {
            // Arrays are flattened row by row.
            for (Object[] line : (Object[][]) arg)
                for (Object v : line)
                    list.add(v);
        } else {
            // A missing argument is added as a blank.
            list.add(arg == MISSING ? null : arg);
        }
    }

    /** The values of an area or array as a grid (blank cells as null). */
    Object[][] grid(Object arg, int row, int column) {
        if (arg instanceof Object[][])
            return (Object[][]) arg;
        if (arg instanceof Area) {
            Area a = (Area) arg;
            // With firstRow 0 and sheet.g equal to 9, a 1000-row area yields 10 rows; columns are
            // cut the same way using n(). The grid is never smaller than 1x1.
            int rows = Math.min(a.rows(), Math.max(1, a.sheet.g - a.firstRow + 1));
            int columns = Math.min(a.columns(), Math.max(1, a.sheet.n() - a.firstColumn));
            Object[][] grid = new Object[Math.max(rows, 1)][Math.max(columns, 1)];
            for (int r = 0; r < grid.length; r++)
                for (int c = 0; c < grid[r].length; c++)
                    grid[r][c] = value(a.sheet, a.firstRow + r, a.firstColumn + c);
            return grid;
        }
        // A single value is wrapped as a 1x1 grid, with a missing argument as blank.
        return new Object[][]{{arg == MISSING ? null : arg}};
    }
}
