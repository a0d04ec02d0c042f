/*
 * Evaluates named spreadsheet functions for the formula evaluator. call sends a name into the
 * large switch in dispatch, and each case reads its arguments through helpers (s, n, area,
 * numbersOf, numbersA, pairs, matrix and the evaluator's grid, spread and values), which reduce
 * cells, areas and arrays to plain values. Errors travel two ways: a case returns an Err value, or
 * a helper throws Fail carrying one, which call catches and returns. Names the switch does not
 * know go to AnalysisFunctions.call. Shared numeric pieces below the switch are reused by several
 * cases: incomplete gamma and beta, the normal distribution, bisection, financial closed forms and
 * date serial conversion.
 */
package org.apache.poi.hssf.usermodel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.Evaluator.Area;
import org.apache.poi.hssf.usermodel.Evaluator.Err;
import org.apache.poi.hssf.usermodel.Evaluator.Fail;

import static org.apache.poi.hssf.usermodel.Evaluator.MISSING;
import static org.apache.poi.hssf.usermodel.Evaluator.bool;
import static org.apache.poi.hssf.usermodel.Evaluator.number;
import static org.apache.poi.hssf.usermodel.Evaluator.result;
import static org.apache.poi.hssf.usermodel.Evaluator.text;

/**
 * The spreadsheet functions: each takes its arguments as the evaluator gives them (values, areas,
 * arrays, MISSING for an empty argument) and answers a value.
 */
final class Functions {

    /**
     * The class holds only static members, and the private constructor keeps instances from being
     * made.
     */
    private Functions() {
    }

    /**
     * 24 × 60 × 60 × 1000 milliseconds; serial divides a millisecond difference by this to get
     * days, keeping any time of day as a fraction.
     */
    private static final long MS_PER_DAY = 86400000L;

    /** Calls the function of the name. */
    static Object call(Evaluator ev, String name, Object[] a, int row, int column) {
        // A Fail thrown anywhere inside a case unwinds to here and becomes its error value, so
        // helpers can abort a whole function without every case checking. The runtime exceptions
        // caught below also end as the value error, for example an index past a short argument
        // array when a case reads a[1] and only one argument was given.
        try {
            Object r = dispatch(ev, name, a, row, column);
            // Only Double results go through result; arrays, areas, text, truth values and errors
            // are returned as dispatch produced them.
            if (r instanceof Double)
                return result((Double) r);
            return r;
        } catch (Fail f) {
            return f.error;
        } catch (ArithmeticException | IndexOutOfBoundsException | IllegalArgumentException e) {
            return Err.VALUE;
        }
    }

    /**
     * Picks the case by exact, case-sensitive name. SUBTOTAL calls back into dispatch with a
     * shorter argument array, so the inner result is returned to call and passes through result
     * only once.
     */
    private static Object dispatch(Evaluator ev, String name, Object[] a, int row, int column) {
        switch (name) {
            // ---- logical
            case "IF": {
                // The test is reduced to one value first, and an error test is returned as it is
                // instead of being handed to bool.
                Object test = s(ev, a, 0, row, column);
                if (test instanceof Err)
                    return test;
                boolean b = bool(test);
                // With only a test given, the answer is TRUE or FALSE itself. A branch that is
                // present but empty (MISSING) gives 0 through arg. A present branch is returned
                // unreduced, so an area or array can pass through.
                if (b)
                    return a.length > 1 ? arg(a, 1, true) : Boolean.TRUE;
                return a.length > 2 ? arg(a, 2, false) : Boolean.FALSE;
            }
            case "IFERROR": {
                Object v = s(ev, a, 0, row, column);
                // When there is no error, a[0] itself is returned rather than the single value v,
                // so an area or array passes through unchanged; only the fallback is reduced to
                // one value.
                return v instanceof Err ? s(ev, a, 1, row, column) : a[0];
            }
            case "AND":
            case "OR": {
                boolean and = name.equals("AND");
                boolean any = false;
                // acc starts at the identity of each operation: true for AND, false for OR.
                boolean acc = and;
                for (Object v : ev.values(a, row, column)) {
                    // Blanks and text inside the values are skipped; the first error ends the loop
                    // and is returned.
                    if (v == null || v instanceof String)
                        continue;
                    if (v instanceof Err)
                        return v;
                    any = true;
                    acc = and ? acc && bool(v) : acc || bool(v);
                }
                // If nothing countable was seen, for example AND over an area holding only text,
                // the answer is the value error rather than the starting identity.
                return any ? acc : Err.VALUE;
            }
            case "NOT":
                return !bool(s(ev, a, 0, row, column));
            case "TRUE":
                return Boolean.TRUE;
            case "FALSE":
                return Boolean.FALSE;

            // ---- information
            case "ISBLANK":
                // s gives null for an argument index past the end of a, so ISBLANK() with no
                // argument also answers TRUE.
                return s(ev, a, 0, row, column) == null;
            case "ISERROR":
                return s(ev, a, 0, row, column) instanceof Err;
            case "ISERR": {
                Object v = s(ev, a, 0, row, column);
                // Every error except NA counts.
                return v instanceof Err && v != Err.NA;
            }
            case "ISNA":
                return s(ev, a, 0, row, column) == Err.NA;
            case "ISTEXT":
                return s(ev, a, 0, row, column) instanceof String;
            case "ISNONTEXT":
                return !(s(ev, a, 0, row, column) instanceof String);
            case "ISNUMBER":
                return s(ev, a, 0, row, column) instanceof Double;
            case "ISLOGICAL":
                return s(ev, a, 0, row, column) instanceof Boolean;
            case "ISREF":
                // Looks at the raw argument, not its single value: only an Area counts, so arrays
                // and plain values answer FALSE.
                return a.length > 0 && a[0] instanceof Area;
            case "ISEVEN":
                // Works on the floor of the absolute value, so fractions are dropped toward zero
                // before testing: ISEVEN(-4.5) takes 4.5, floors to 4, and 4 % 2 == 0 gives TRUE.
                return ((long) Math.floor(Math.abs(n(ev, a, 0, row, column)))) % 2 == 0;
            case "ISODD":
                // After abs and floor the number is never negative, so % 2 is only 0 or 1 and this
                // test is the exact opposite of ISEVEN's.
                return ((long) Math.floor(Math.abs(n(ev, a, 0, row, column)))) % 2 == 1;
            case "TYPE": {
                // An array argument is kept whole so it falls through to 64. Otherwise the single
                // value decides: a number or blank 1, text 2, a truth value 4, an error 16,
                // anything else 64.
                Object v = a.length > 0 && a[0] instanceof Object[][] ? a[0] : s(ev, a, 0, row, column);
                return v instanceof Double || v == null ? 1.0 : v instanceof String ? 2.0 : v instanceof Boolean ? 4.0
                        : v instanceof Err ? 16.0 : 64.0;
            }
            case "N": {
                Object v = s(ev, a, 0, row, column);
                // Truth values become 1 or 0, errors pass through, and text or blank gives 0.
                return v instanceof Double ? v : v instanceof Boolean ? ((Boolean) v ? 1.0 : 0.0) : v instanceof Err ? v : 0.0;
            }
            case "T": {
                Object v = s(ev, a, 0, row, column);
                // Text and errors pass through; every other kind, blank included, becomes empty
                // text.
                return v instanceof String ? v : v instanceof Err ? v : "";
            }
            case "NA":
                return Err.NA;
            case "ERROR.TYPE": {
                Object v = s(ev, a, 0, row, column);
                if (!(v instanceof Err))
                    return Err.NA;
                // The answer is the 1-based position of the error's code in this table. A
                // non-error argument, or an error whose code is not in the table, gives NA.
                int[] codes = {0, 7, 15, 23, 29, 36, 42};
                for (int k = 0; k < codes.length; k++)
                    if (codes[k] == ((Err) v).code)
                        return (double) (k + 1);
                return Err.NA;
            }
            case "CELL":
                return cell(ev, a, row, column);
            case "INFO": {
                // The key is lowercased with Locale.ROOT, so matching does not shift with the
                // default locale. "numfile" asks the workbook, fixed strings answer the other
                // known keys, and any other key gives NA.
                String type = text(s(ev, a, 0, row, column)).toLowerCase(Locale.ROOT);
                switch (type) {
                    case "numfile":
                        return (double) ev.workbook.j();
                    case "recalc":
                        return "Automatic";
                    case "release":
                        return "12.0";
                    case "system":
                        return "pcdos";
                    default:
                        return Err.NA;
                }
            }

            // ---- math
            case "SUM": {
                double sum = 0;
                // numbersOf has already dropped non-numbers and thrown on errors, so every element
                // here is a Double and the cast cannot fail.
                for (Object v : numbersOf(ev, a, row, column))
                    sum += (Double) v;
                return sum;
            }
            case "PRODUCT": {
                List<Object> values = numbersOf(ev, a, row, column);
                // With no numbers at all the answer is 0, not the empty product 1.
                if (values.isEmpty())
                    return 0.0;
                double p = 1;
                for (Object v : values)
                    p *= (Double) v;
                return p;
            }
            case "SUMSQ": {
                double sum = 0;
                for (Object v : numbersOf(ev, a, row, column))
                    sum += (Double) v * (Double) v;
                return sum;
            }
            case "ABS":
                return Math.abs(n(ev, a, 0, row, column));
            case "INT":
                // Floor rounds toward negative infinity, so INT(-2.5) is -3, unlike TRUNC.
                return Math.floor(n(ev, a, 0, row, column));
            case "SIGN":
                return Math.signum(n(ev, a, 0, row, column));
            case "ROUND":
                // The digit count is cut toward zero by the int cast (1.9 becomes 1). Mode 0
                // rounds half away from zero, so ROUND(-2.5, 0) is -3.
                return round(n(ev, a, 0, row, column), (int) n(ev, a, 1, row, column), 0);
            case "ROUNDUP":
                return round(n(ev, a, 0, row, column), (int) n(ev, a, 1, row, column), 1);
            case "ROUNDDOWN":
                return round(n(ev, a, 0, row, column), (int) n(ev, a, 1, row, column), -1);
            case "TRUNC":
                // Digits default to 0 and the mode rounds toward zero, so TRUNC(-2.7) is -2 where
                // INT gives -3.
                return round(n(ev, a, 0, row, column), a.length > 1 ? (int) n(ev, a, 1, row, column) : 0, -1);
            case "MOD": {
                double x = n(ev, a, 0, row, column), d = n(ev, a, 1, row, column);
                if (d == 0)
                    return Err.DIV0;
                // x - d·floor(x/d) gives the result the sign of the divisor: MOD(-7, 3) = -7 -
                // 3·floor(-2.33) = -7 + 9 = 2, and MOD(7, -3) = 7 - (-3)·(-3) = -2.
                return x - d * Math.floor(x / d);
            }
            case "QUOTIENT": {
                double x = n(ev, a, 0, row, column), d = n(ev, a, 1, row, column);
                if (d == 0)
                    return Err.DIV0;
                double q = x / d;
                // The quotient is cut toward zero on both sides: -7 / 2 = -3.5 gives -3 by ceil,
                // and 7 / 2 gives 3 by floor.
                return q < 0 ? Math.ceil(q) : Math.floor(q);
            }
            case "POWER":
                return Math.pow(n(ev, a, 0, row, column), n(ev, a, 1, row, column));
            case "SQRT": {
                double x = n(ev, a, 0, row, column);
                return x < 0 ? Err.NUM : Math.sqrt(x);
            }
            case "SQRTPI": {
                double x = n(ev, a, 0, row, column);
                // The square root of x·π; the check above it gives NUM for a negative x.
                return x < 0 ? Err.NUM : Math.sqrt(x * Math.PI);
            }
            case "EXP":
                return Math.exp(n(ev, a, 0, row, column));
            case "LN": {
                double x = n(ev, a, 0, row, column);
                return x <= 0 ? Err.NUM : Math.log(x);
            }
            case "LOG10": {
                double x = n(ev, a, 0, row, column);
                return x <= 0 ? Err.NUM : Math.log10(x);
            }
            case "LOG": {
                double x = n(ev, a, 0, row, column);
                // The base defaults to 10 when it is absent or empty. Base 1 is refused below
                // because log(1) = 0 would be the divisor.
                double base = a.length > 1 && a[1] != MISSING ? n(ev, a, 1, row, column) : 10;
                if (x <= 0 || base <= 0 || base == 1)
                    return Err.NUM;
                return Math.log(x) / Math.log(base);
            }
            case "PI":
                return Math.PI;
            case "SIN":
                return Math.sin(n(ev, a, 0, row, column));
            case "COS":
                return Math.cos(n(ev, a, 0, row, column));
            case "TAN":
                return Math.tan(n(ev, a, 0, row, column));
            case "ASIN":
                return Math.asin(n(ev, a, 0, row, column));
            case "ACOS":
                return Math.acos(n(ev, a, 0, row, column));
            case "ATAN":
                return Math.atan(n(ev, a, 0, row, column));
            case "ATAN2": {
                // The first argument is x and the second y, swapped into Math.atan2(y, x);
                // ATAN2(1, 1) = π/4. The origin, which has no angle, gives DIV0.
                double x = n(ev, a, 0, row, column), y = n(ev, a, 1, row, column);
                if (x == 0 && y == 0)
                    return Err.DIV0;
                return Math.atan2(y, x);
            }
            case "SINH":
                return Math.sinh(n(ev, a, 0, row, column));
            case "COSH":
                return Math.cosh(n(ev, a, 0, row, column));
            case "TANH":
                return Math.tanh(n(ev, a, 0, row, column));
            case "ASINH": {
                double x = n(ev, a, 0, row, column);
                // The logarithm form ln(x + √(x² + 1)), defined for every x.
                return Math.log(x + Math.sqrt(x * x + 1));
            }
            case "ACOSH": {
                double x = n(ev, a, 0, row, column);
                // Below 1 the square root would be of a negative number, so those inputs give NUM.
                return x < 1 ? Err.NUM : Math.log(x + Math.sqrt(x * x - 1));
            }
            case "ATANH": {
                double x = n(ev, a, 0, row, column);
                // At |x| = 1 the ratio would divide by zero or reach a zero log, so the open
                // interval is enforced.
                return Math.abs(x) >= 1 ? Err.NUM : 0.5 * Math.log((1 + x) / (1 - x));
            }
            case "DEGREES":
                return Math.toDegrees(n(ev, a, 0, row, column));
            case "RADIANS":
                return Math.toRadians(n(ev, a, 0, row, column));
            case "FACT": {
                // The argument is floored first, so FACT(5.9) = 120. The loop starts at 2, so 0
                // and 1 both give 1.
                double x = Math.floor(n(ev, a, 0, row, column));
                if (x < 0)
                    return Err.NUM;
                double f = 1;
                for (int k = 2; k <= x; k++)
                    f *= k;
                return f;
            }
            case "FACTDOUBLE": {
                double x = Math.floor(n(ev, a, 0, row, column));
                if (x < 0)
                    return Err.NUM;
                double f = 1;
                // Multiplies every second integer down from x while it stays above 1: 7 gives
                // 7·5·3 = 105. Both 0 and 1 give 1.
                for (double k = x; k > 1; k -= 2)
                    f *= k;
                return f;
            }
            case "COMBIN": {
                double nn = Math.floor(n(ev, a, 0, row, column)), k = Math.floor(n(ev, a, 1, row, column));
                // Both arguments are floored, and a choice larger than the set is NUM.
                if (nn < 0 || k < 0 || k > nn)
                    return Err.NUM;
                return combin(nn, k);
            }
            case "PERMUT": {
                double nn = Math.floor(n(ev, a, 0, row, column)), k = Math.floor(n(ev, a, 1, row, column));
                if (nn < 0 || k < 0 || k > nn)
                    return Err.NUM;
                double p = 1;
                // The product of k falling factors n, n-1, …, n-k+1: PERMUT(5, 2) = 5·4 = 20.
                for (int i = 0; i < k; i++)
                    p *= nn - i;
                return p;
            }
            case "MULTINOMIAL": {
                // Builds (sum of all)! / (product of each!) one unit at a time. Each unit raises
                // the running total and multiplies p by total/k. For arguments 2 and 1: 1/1 and
                // 2/2 leave p = 1, then 3/1 makes p = 3, which is 3!/(2!·1!).
                double sum = 0, p = 1;
                for (Object v : numbersOf(ev, a, row, column)) {
                    double x = Math.floor((Double) v);
                    if (x < 0)
                        return Err.NUM;
                    for (int k = 1; k <= x; k++) {
                        sum++;
                        p *= sum / k;
                    }
                }
                // The divisions leave small floating errors, so the product is rounded to the
                // nearest whole number.
                return (double) Math.round(p);
            }
            case "EVEN": {
                double x = n(ev, a, 0, row, column);
                // The magnitude is rounded up to the next even number and the sign restored: 3
                // gives ceil(1.5)·2 = 4, -1 gives -2, 0 stays 0.
                double m = Math.ceil(Math.abs(x) / 2) * 2;
                return x < 0 ? -m : m;
            }
            case "ODD": {
                double x = n(ev, a, 0, row, column);
                // (|x| + 1)/2 rounded up, times 2, minus 1 gives the next odd magnitude: 2 gives
                // ceil(1.5)·2 - 1 = 3, 3 stays 3, and 0 gives 1.
                double m = Math.ceil((Math.abs(x) + 1) / 2) * 2 - 1;
                return x < 0 ? -m : m;
            }
            case "CEILING":
            case "FLOOR": {
                double x = n(ev, a, 0, row, column), sig = n(ev, a, 1, row, column);
                // A zero significance gives 0 for CEILING. For FLOOR it gives 0 only when x is
                // also 0, otherwise DIV0.
                if (sig == 0)
                    return name.equals("FLOOR") ? (x == 0 ? 0.0 : (Object) Err.DIV0) : 0.0;
                if (x > 0 && sig < 0)
                    return Err.NUM;
                double q = x / sig;
                // The 1e-12 nudge keeps a quotient that is a hair off a whole number from landing
                // on the wrong step. 1.1/0.1 is 11.000000000000002, which ceil alone would take to
                // 12. 0.3/0.1 is 2.9999999999999996, which floor alone would take to 2.
                double r = name.equals("CEILING") ? Math.ceil(q - 1e-12) : Math.floor(q + 1e-12);
                return r * sig;
            }
            case "MROUND": {
                double x = n(ev, a, 0, row, column), m = n(ev, a, 1, row, column);
                if (m == 0)
                    return 0.0;
                // Opposite signs are NUM. The signs therefore match below, so x/m is never
                // negative and Math.round's half-up goes away from zero: MROUND(7, 2) rounds 3.5
                // to 4 and gives 8.
                if (x * m < 0)
                    return Err.NUM;
                return Math.round(x / m) * m;
            }
            case "GCD":
            case "LCM": {
                // The accumulator starts at the identity of each: 0 for GCD, because gcd(0, x) =
                // x, and 1 for LCM.
                long acc = name.equals("GCD") ? 0 : 1;
                for (Object v : numbersOf(ev, a, row, column)) {
                    long x = (long) Math.floor((Double) v);
                    if (x < 0)
                        return Err.NUM;
                    if (name.equals("GCD")) {
                        acc = gcd(acc, x);
                    } else {
                        // Any zero makes the least common multiple 0, so the answer is returned at
                        // once.
                        if (x == 0)
                            return 0.0;
                        // Divides before multiplying to keep the intermediate small: LCM(4, 6)
                        // goes 1 → 4, then 4 / gcd(4, 6) = 2, and 2 · 6 = 12.
                        acc = acc / gcd(acc, x) * x;
                    }
                }
                return (double) acc;
            }
            case "RAND":
                return Math.random();
            case "RANDBETWEEN": {
                // The bounds are moved inward to whole numbers (low up, high down), so
                // RANDBETWEEN(1.2, 3.8) draws from 2 and 3.
                double lo = Math.ceil(n(ev, a, 0, row, column)), hi = Math.floor(n(ev, a, 1, row, column));
                if (lo > hi)
                    return Err.NUM;
                // random() is in [0, 1), so floor(random·(hi - lo + 1)) is one of 0 … hi - lo,
                // each equally likely.
                return lo + Math.floor(Math.random() * (hi - lo + 1));
            }
            case "SUMPRODUCT": {
                // Each argument is turned into a grid; the first one fixes the shape and fills acc
                // with 1s. Every cell multiplies its row-major slot, text and blanks count as 0,
                // and an error is returned at once. {1,2} and {3,4} give acc {3, 8} and the sum
                // 11.
                Object[][] first = null;
                double[] acc = null;
                for (Object arg : a) {
                    Object[][] g = ev.grid(arg, row, column);
                    if (first == null) {
                        first = g;
                        acc = new double[g.length * g[0].length];
                        Arrays.fill(acc, 1);
                    } else if (g.length != first.length || g[0].length != first[0].length) {
                        return Err.VALUE;
                    }
                    int k = 0;
                    for (Object[] line : g) {
                        for (Object v : line) {
                            if (v instanceof Err)
                                return v;
                            acc[k++] *= v instanceof Double ? (Double) v : 0;
                        }
                    }
                }
                double sum = 0;
                // With no arguments acc stays null and the answer is 0.
                if (acc != null)
                    for (double d : acc)
                        sum += d;
                return sum;
            }
            case "SUMX2MY2":
            case "SUMX2PY2":
            case "SUMXMY2": {
                // pairs drops each position where either side is not a number, so the three sums
                // run only over numeric pairs: SUMXMY2({1,2}, {3,5}) = 4 + 9 = 13.
                double[][] pairs = pairs(ev, a[0], a[1], row, column);
                double sum = 0;
                for (int k = 0; k < pairs[0].length; k++) {
                    double x = pairs[0][k], y = pairs[1][k];
                    sum += name.equals("SUMX2MY2") ? x * x - y * y : name.equals("SUMX2PY2") ? x * x + y * y : (x - y) * (x - y);
                }
                return sum;
            }
            case "SERIESSUM": {
                double x = n(ev, a, 0, row, column), nn = n(ev, a, 1, row, column), m = n(ev, a, 2, row, column);
                double sum = 0;
                int k = 0;
                // Only a[3] supplies coefficients; coefficient k multiplies x^(n + m·k). With x 2,
                // n 1, m 1 and coefficients {1, 2}: 1·2¹ + 2·2² = 10.
                for (Object c : numbersOf(ev, new Object[]{a[3]}, row, column))
                    sum += (Double) c * Math.pow(x, nn + m * k++);
                return sum;
            }
            case "ROMAN":
                // The number is cut toward zero by the int cast before conversion.
                return roman((int) n(ev, a, 0, row, column));
            case "MMULT": {
                double[][] x = matrix(ev, a[0], row, column), y = matrix(ev, a[1], row, column);
                // The column count of the first matrix must equal the row count of the second.
                // matrix has already thrown the value error for any non-number cell.
                if (x[0].length != y.length)
                    return Err.VALUE;
                // Each output cell is the dot product of row r of x and column c of y. The result
                // is an Object[][] array, which call returns as it is.
                Object[][] out = new Object[x.length][y[0].length];
                for (int r = 0; r < x.length; r++)
                    for (int c = 0; c < y[0].length; c++) {
                        double sum = 0;
                        for (int k = 0; k < y.length; k++)
                            sum += x[r][k] * y[k][c];
                        out[r][c] = sum;
                    }
                return out;
            }
            case "MDETERM": {
                double[][] x = matrix(ev, a[0], row, column);
                if (x.length != x[0].length)
                    return Err.VALUE;
                // determinant works on a copy, so the matrix read here is not changed.
                return determinant(x);
            }
            case "MINVERSE": {
                double[][] x = matrix(ev, a[0], row, column);
                if (x.length != x[0].length)
                    return Err.VALUE;
                double[][] inv = inverse(x);
                // inverse answers null when some pivot is too small for the matrix to be inverted,
                // and that becomes NUM.
                if (inv == null)
                    return Err.NUM;
                Object[][] out = new Object[inv.length][inv.length];
                for (int r = 0; r < inv.length; r++)
                    for (int c = 0; c < inv.length; c++)
                        out[r][c] = inv[r][c];
                return out;
            }
            case "TRANSPOSE": {
                Object[][] g = ev.grid(a[0], row, column);
                // Row r, column c of the argument becomes row c, column r of a new array with the
                // dimensions swapped.
                Object[][] out = new Object[g[0].length][g.length];
                for (int r = 0; r < g.length; r++)
                    for (int c = 0; c < g[0].length; c++)
                        out[c][r] = g[r][c];
                return out;
            }

            // ---- statistics
            case "COUNT":
                // countNumbers also counts number-like text and truth values given directly, while
                // inside areas only numbers count.
                return (double) countNumbers(ev, a, row, column);
            case "COUNTA": {
                // Every non-null value counts, errors and empty text included.
                int count = 0;
                for (Object v : ev.values(a, row, column))
                    if (v != null)
                        count++;
                return (double) count;
            }
            case "COUNTBLANK": {
                // area() rethrows an error argument as that error and gives the value error for
                // anything other than an area.
                Area area = area(a, 0);
                int count = 0;
                for (int r = area.firstRow; r <= area.lastRow; r++)
                    for (int c = area.firstColumn; c <= area.lastColumn; c++) {
                        Object v = ev.value(area.sheet, r, c);
                        // Empty text counts as blank along with empty cells, so a cell whose
                        // formula yields "" is counted.
                        if (v == null || "".equals(v))
                            count++;
                    }
                return (double) count;
            }
            case "AVERAGE": {
                List<Object> values = numbersOf(ev, a, row, column);
                // Without any number the mean is DIV0.
                if (values.isEmpty())
                    return Err.DIV0;
                return sum(values) / values.size();
            }
            case "AVERAGEA":
            case "MAXA":
            case "MINA":
            case "STDEVA":
            case "STDEVPA":
            case "VARA":
            case "VARPA": {
                double[] x = numbersA(ev, a, row, column);
                // The trailing A is dropped to reuse stat: "STDEVPA" becomes "STDEVP" and
                // "AVERAGEA" becomes "AVERAGE". numbersA has already turned text into 0 and truth
                // values into 1 or 0.
                String base = name.substring(0, name.length() - 1);
                return stat(base, x);
            }
            case "MIN":
            case "MAX":
            case "MEDIAN":
            case "STDEV":
            case "STDEVP":
            case "VAR":
            case "VARP":
            case "AVEDEV":
            case "DEVSQ":
            case "GEOMEAN":
            case "HARMEAN":
            case "KURT":
            case "SKEW":
            case "MODE":
                // With no numbers, MIN and MAX give 0 here, while MEDIAN, MODE and the spread
                // measures give their own errors from stat.
                return stat(name, toArray(numbersOf(ev, a, row, column)));
            case "LARGE":
            case "SMALL": {
                double[] x = toArray(numbersOf(ev, new Object[]{a[0]}, row, column));
                // The rank is rounded up, so LARGE(x, 1.2) asks for the second largest. A rank
                // outside 1 … count is NUM.
                int k = (int) Math.ceil(n(ev, a, 1, row, column));
                if (k < 1 || k > x.length)
                    return Err.NUM;
                Arrays.sort(x);
                // After an ascending sort, SMALL takes index k-1 and LARGE index length-k: {5, 1,
                // 3} with LARGE 1 sorts to {1, 3, 5} and takes x[2] = 5.
                return name.equals("SMALL") ? x[k - 1] : x[x.length - k];
            }
            case "RANK": {
                double v = n(ev, a, 0, row, column);
                double[] x = toArray(numbersOf(ev, new Object[]{a[1]}, row, column));
                // The order is descending unless a third argument is given, not empty, and not
                // zero.
                boolean ascending = a.length > 2 && a[2] != MISSING && n(ev, a, 2, row, column) != 0;
                // The rank is 1 plus the count of strictly better values, so ties share a rank. 3
                // in {5, 3, 3, 1} descending has one greater value and ranks 2. A value absent
                // from the list gives NA.
                int rank = 1;
                boolean found = false;
                for (double d : x) {
                    if (d == v)
                        found = true;
                    else if (ascending ? d < v : d > v)
                        rank++;
                }
                return found ? (Object) (double) rank : Err.NA;
            }
            case "PERCENTILE":
            case "QUARTILE": {
                double[] x = toArray(numbersOf(ev, new Object[]{a[0]}, row, column));
                double p = n(ev, a, 1, row, column);
                // QUARTILE floors its quart and divides by 4, so quart 1 becomes the 0.25
                // percentile.
                if (name.equals("QUARTILE")) {
                    p = Math.floor(p);
                    if (p < 0 || p > 4)
                        return Err.NUM;
                    p /= 4;
                }
                if (x.length == 0 || p < 0 || p > 1)
                    return Err.NUM;
                Arrays.sort(x);
                // Linear interpolation between sorted neighbours at position p·(n - 1): {1, 2, 3,
                // 4} at 0.25 gives position 0.75 and 1 + 0.75·(2 - 1) = 1.75.
                double pos = p * (x.length - 1);
                int lo = (int) Math.floor(pos);
                // At p = 1 the lower index is the last element and there is no neighbour, so that
                // element is returned alone.
                return lo + 1 < x.length ? x[lo] + (pos - lo) * (x[lo + 1] - x[lo]) : x[lo];
            }
            case "PERCENTRANK": {
                double[] x = toArray(numbersOf(ev, new Object[]{a[0]}, row, column));
                double v = n(ev, a, 1, row, column);
                // The significant-digit count defaults to 3, and results are cut toward zero, not
                // rounded.
                int digits = a.length > 2 && a[2] != MISSING ? (int) n(ev, a, 2, row, column) : 3;
                Arrays.sort(x);
                // A value outside the smallest and largest data is NA, and so is empty data.
                if (x.length == 0 || v < x[0] || v > x[x.length - 1])
                    return Err.NA;
                for (int k = 0; k < x.length; k++) {
                    // An exact match uses the index of its first occurrence in the sorted data
                    // over n - 1. A single element divides by 1 instead of 0 and gives 0.
                    if (x[k] == v) {
                        int less = k;
                        return round((double) less / (x.length - 1 == 0 ? 1 : x.length - 1), digits, -1);
                    }
                    // Between two neighbours the index is interpolated: {1, 2, 4, 8} with value 3
                    // gives (1 + 0.5) / 3 = 0.5.
                    if (k + 1 < x.length && x[k] < v && v < x[k + 1]) {
                        double r = (k + (v - x[k]) / (x[k + 1] - x[k])) / (x.length - 1);
                        return round(r, digits, -1);
                    }
                }
                return Err.NA;
            }
            case "TRIMMEAN": {
                double[] x = toArray(numbersOf(ev, new Object[]{a[0]}, row, column));
                double p = n(ev, a, 1, row, column);
                if (p < 0 || p >= 1 || x.length == 0)
                    return Err.NUM;
                Arrays.sort(x);
                // The same count is cut from each end, floor(n·p/2): ten values with p 0.2 drop
                // one at each end and average the middle eight.
                int cut = (int) Math.floor(x.length * p / 2);
                double sum = 0;
                for (int k = cut; k < x.length - cut; k++)
                    sum += x[k];
                return sum / (x.length - 2 * cut);
            }
            case "CORREL":
            case "PEARSON":
            case "COVAR":
            case "RSQ":
            case "SLOPE":
            case "INTERCEPT":
            case "STEYX":
                // pairs keeps the argument order, so p[0] holds the first argument and p[1] the
                // second, which regression relies on.
                return regression(name, pairs(ev, a[0], a[1], row, column));
            case "FORECAST": {
                double x = n(ev, a, 0, row, column);
                // pairs takes known y first and known x second. slope and intercept both fail only
                // when the x spread is zero, so checking slope is enough before the casts.
                double[][] p = pairs(ev, a[1], a[2], row, column);
                Object slope = regression("SLOPE", p);
                Object intercept = regression("INTERCEPT", p);
                if (slope instanceof Err)
                    return slope;
                return (Double) intercept + (Double) slope * x;
            }
            case "STANDARDIZE": {
                double sd = n(ev, a, 2, row, column);
                if (sd <= 0)
                    return Err.NUM;
                // The distance from the mean in units of the standard deviation; a non-positive
                // deviation was refused above.
                return (n(ev, a, 0, row, column) - n(ev, a, 1, row, column)) / sd;
            }
            case "NORMDIST": {
                double x = n(ev, a, 0, row, column), mean = n(ev, a, 1, row, column), sd = n(ev, a, 2, row, column);
                if (sd <= 0)
                    return Err.NUM;
                double z = (x - mean) / sd;
                // The fourth argument picks the cumulative value or the density exp(-z²/2) /
                // (sd·√(2π)).
                return bool(s(ev, a, 3, row, column)) ? normCdf(z) : Math.exp(-z * z / 2) / (sd * Math.sqrt(2 * Math.PI));
            }
            case "NORMSDIST":
                return normCdf(n(ev, a, 0, row, column));
            case "NORMSINV": {
                double p = n(ev, a, 0, row, column);
                // The open interval keeps the logarithm inside normInv finite.
                return p <= 0 || p >= 1 ? Err.NUM : normInv(p);
            }
            case "NORMINV": {
                double p = n(ev, a, 0, row, column), mean = n(ev, a, 1, row, column), sd = n(ev, a, 2, row, column);
                if (p <= 0 || p >= 1 || sd <= 0)
                    return Err.NUM;
                return mean + sd * normInv(p);
            }
            case "LOGNORMDIST": {
                double x = n(ev, a, 0, row, column), mean = n(ev, a, 1, row, column), sd = n(ev, a, 2, row, column);
                if (x <= 0 || sd <= 0)
                    return Err.NUM;
                // The cumulative value of ln x under the normal distribution; x must be positive
                // for its logarithm.
                return normCdf((Math.log(x) - mean) / sd);
            }
            case "LOGINV": {
                double p = n(ev, a, 0, row, column), mean = n(ev, a, 1, row, column), sd = n(ev, a, 2, row, column);
                if (p <= 0 || p >= 1 || sd <= 0)
                    return Err.NUM;
                return Math.exp(mean + sd * normInv(p));
            }
            case "EXPONDIST": {
                double x = n(ev, a, 0, row, column), lambda = n(ev, a, 1, row, column);
                if (x < 0 || lambda <= 0)
                    return Err.NUM;
                // The fourth argument position is the third here: cumulative gives 1 - e^(-λx),
                // otherwise the density λ·e^(-λx).
                return bool(s(ev, a, 2, row, column)) ? 1 - Math.exp(-lambda * x) : lambda * Math.exp(-lambda * x);
            }
            case "POISSON": {
                // The count is cut to an integer. term starts at e^(-mean) for k = 0, and each
                // step multiplies by mean/k to reach e^(-mean)·mean^k/k! without large factorials.
                int x = (int) n(ev, a, 0, row, column);
                double mean = n(ev, a, 1, row, column);
                if (x < 0 || mean < 0)
                    return Err.NUM;
                boolean cumulative = bool(s(ev, a, 2, row, column));
                double sum = 0, term = Math.exp(-mean);
                for (int k = 0; k <= x; k++) {
                    if (k > 0)
                        term *= mean / k;
                    // Cumulative adds every term up to x, otherwise only the last is kept: mean 2
                    // and x 1 give 2e⁻² for the single term and 3e⁻² ≈ 0.406 in total.
                    if (cumulative || k == x)
                        sum += term;
                }
                return sum;
            }
            case "BINOMDIST": {
                int k = (int) n(ev, a, 0, row, column), trials = (int) n(ev, a, 1, row, column);
                double p = n(ev, a, 2, row, column);
                if (k < 0 || k > trials || p < 0 || p > 1)
                    return Err.NUM;
                boolean cumulative = bool(s(ev, a, 3, row, column));
                double sum = 0;
                // Cumulative sums from 0 to k; otherwise the loop runs once, for k alone.
                for (int i = cumulative ? 0 : k; i <= k; i++)
                    sum += combin(trials, i) * Math.pow(p, i) * Math.pow(1 - p, trials - i);
                return sum;
            }
            case "NEGBINOMDIST": {
                double f = n(ev, a, 0, row, column), s = n(ev, a, 1, row, column), p = n(ev, a, 2, row, column);
                // combin(f + s - 1, s - 1)·p^s·(1 - p)^f, with f failures before the s-th success.
                return combin(f + s - 1, s - 1) * Math.pow(p, s) * Math.pow(1 - p, f);
            }
            case "HYPGEOMDIST": {
                double x = n(ev, a, 0, row, column), nn = n(ev, a, 1, row, column), m = n(ev, a, 2, row, column), total = n(ev, a, 3, row, column);
                // Ways to take x of the m marked items times ways to take the rest from the
                // unmarked ones, over all ways to draw nn from total.
                return combin(m, x) * combin(total - m, nn - x) / combin(total, nn);
            }
            case "WEIBULL": {
                double x = n(ev, a, 0, row, column), alpha = n(ev, a, 1, row, column), beta = n(ev, a, 2, row, column);
                if (x < 0 || alpha <= 0 || beta <= 0)
                    return Err.NUM;
                double t = Math.pow(x / beta, alpha);
                // The cumulative value 1 - e^(-(x/β)^α), or the density
                // (α/β^α)·x^(α-1)·e^(-(x/β)^α).
                return bool(s(ev, a, 3, row, column)) ? 1 - Math.exp(-t) : alpha / Math.pow(beta, alpha) * Math.pow(x, alpha - 1) * Math.exp(-t);
            }
            case "FISHER": {
                double x = n(ev, a, 0, row, column);
                return Math.abs(x) >= 1 ? Err.NUM : 0.5 * Math.log((1 + x) / (1 - x));
            }
            case "FISHERINV": {
                double y = n(ev, a, 0, row, column);
                // (e^(2y) - 1) / (e^(2y) + 1), the inverse of FISHER, which is the hyperbolic
                // tangent.
                return (Math.exp(2 * y) - 1) / (Math.exp(2 * y) + 1);
            }
            case "GAMMALN": {
                double x = n(ev, a, 0, row, column);
                return x <= 0 ? Err.NUM : gammaLn(x);
            }
            case "CONFIDENCE": {
                double alpha = n(ev, a, 0, row, column), sd = n(ev, a, 1, row, column), size = n(ev, a, 2, row, column);
                if (alpha <= 0 || alpha >= 1 || sd <= 0 || size < 1)
                    return Err.NUM;
                // The size is floored. The normal quantile at 1 - α/2 scales the standard error: α
                // 0.05 uses normInv(0.975) ≈ 1.96.
                return normInv(1 - alpha / 2) * sd / Math.sqrt(Math.floor(size));
            }
            case "ZTEST": {
                double[] x = toArray(numbersOf(ev, new Object[]{a[0]}, row, column));
                double mu = n(ev, a, 1, row, column);
                // Without a given sigma, the sample standard deviation from stat's VAR is used.
                double sigma = a.length > 2 && a[2] != MISSING ? n(ev, a, 2, row, column) : Math.sqrt((Double) stat("VAR", x));
                double mean = sum(x) / x.length;
                // The upper-tail probability of the sample mean's z-score.
                return 1 - normCdf((mean - mu) / (sigma / Math.sqrt(x.length)));
            }
            case "PROB": {
                double[][] p = pairs(ev, a[0], a[1], row, column);
                double lo = n(ev, a, 2, row, column);
                // The upper bound defaults to the lower one, so with three arguments the answer is
                // the probability of exactly that value.
                double hi = a.length > 3 && a[3] != MISSING ? n(ev, a, 3, row, column) : lo;
                double sum = 0;
                // Sums the probabilities whose value lies in [lo, hi], both ends included.
                for (int k = 0; k < p[0].length; k++)
                    if (p[0][k] >= lo && p[0][k] <= hi)
                        sum += p[1][k];
                return sum;
            }
            case "FREQUENCY": {
                double[] data = toArray(numbersOf(ev, new Object[]{a[0]}, row, column));
                double[] bins = toArray(numbersOf(ev, new Object[]{a[1]}, row, column));
                // Each value is counted in the first sorted bin that is not less than it. Values
                // above every bin go to the extra last row. Data {1, 2, 5} with bins {2} gives the
                // column {2, 1}.
                Arrays.sort(bins);
                Object[][] out = new Object[bins.length + 1][1];
                double[] counts = new double[bins.length + 1];
                for (double d : data) {
                    int k = 0;
                    while (k < bins.length && d > bins[k])
                        k++;
                    counts[k]++;
                }
                for (int k = 0; k < counts.length; k++)
                    out[k][0] = counts[k];
                return out;
            }
            case "COUNTIF":
            case "SUMIF":
            case "AVERAGEIF": {
                Area range = area(a, 0);
                // The criterion is built once from the single value of the second argument.
                Criterion criterion = new Criterion(s(ev, a, 1, row, column));
                // COUNTIF has no sum range. The others use a third area resized from its top-left
                // to the criteria range's shape, or else sum the criteria range itself.
                Area sumRange = name.equals("COUNTIF") ? null : a.length > 2 && a[2] instanceof Area ? resize(area(a, 2), range) : range;
                double sum = 0;
                int count = 0;
                // Rows past a bound taken from the sheet are not scanned, and the Math.max keeps
                // at least the first row in range.
                for (int r = range.firstRow; r <= Math.min(range.lastRow, Math.max(range.sheet.g, range.firstRow)); r++)
                    for (int c = range.firstColumn; c <= range.lastColumn; c++) {
                        if (!criterion.matches(ev.value(range.sheet, r, c)))
                            continue;
                        if (sumRange == null) {
                            count++;
                            continue;
                        }
                        // The sum cell sits at the same offset from the sum range's top-left
                        // corner as the tested cell does from the criteria range's.
                        Object v = ev.value(sumRange.sheet, sumRange.firstRow + r - range.firstRow, sumRange.firstColumn + c - range.firstColumn);
                        // Only numeric sum cells add to the sum and to the count, so AVERAGEIF
                        // with no numeric match gives DIV0.
                        if (v instanceof Double) {
                            sum += (Double) v;
                            count++;
                        }
                    }
                if (name.equals("COUNTIF"))
                    return (double) count;
                if (name.equals("SUMIF"))
                    return sum;
                return count == 0 ? Err.DIV0 : (Object) (sum / count);
            }
            case "COUNTIFS":
            case "SUMIFS":
            case "AVERAGEIFS": {
                // COUNTIFS has only range–criterion pairs from a[0]. SUMIFS and AVERAGEIFS have
                // the sum range in a[0] and pairs from a[1], hence the first pair index.
                int first = name.equals("COUNTIFS") ? 0 : 1;
                Area target = first == 1 ? area(a, 0) : area(a, 0);
                double sum = 0;
                int count = 0;
                int rows = target.rows(), columns = target.columns();
                // The rows walked are capped by the same sheet bound as COUNTIF, never fewer than
                // one.
                int usedRows = Math.min(rows, Math.max(1, target.sheet.g - target.firstRow + 1));
                for (int r = 0; r < usedRows; r++)
                    for (int c = 0; c < columns; c++) {
                        boolean ok = true;
                        // A cell position counts only when every pair's range, read at the same
                        // offset (r, c) from its own top-left, meets its criterion. The loop stops
                        // at the first failure.
                        for (int k = first; k + 1 < a.length && ok; k += 2) {
                            Area range = area(a, k);
                            Criterion crit = new Criterion(s(ev, a, k + 1, row, column));
                            ok = crit.matches(ev.value(range.sheet, range.firstRow + r, range.firstColumn + c));
                        }
                        if (!ok)
                            continue;
                        if (first == 0) {
                            count++;
                        } else {
                            Object v = ev.value(target.sheet, target.firstRow + r, target.firstColumn + c);
                            if (v instanceof Double) {
                                sum += (Double) v;
                                count++;
                            }
                        }
                    }
                if (name.equals("COUNTIFS"))
                    return (double) count;
                if (name.equals("SUMIFS"))
                    return sum;
                return count == 0 ? Err.DIV0 : (Object) (sum / count);
            }
            case "SUBTOTAL": {
                // The function number is taken modulo 100, so 9 and 109 both mean SUM:
                // SUBTOTAL(101, …) runs AVERAGE on the remaining arguments.
                int fn = (int) n(ev, a, 0, row, column) % 100;
                String[] names = {null, "AVERAGE", "COUNT", "COUNTA", "MAX", "MIN", "PRODUCT", "STDEV", "STDEVP", "SUM", "VAR", "VARP"};
                if (fn < 1 || fn > 11)
                    return Err.VALUE;
                // The remaining arguments are handed straight to dispatch, so Fail and runtime
                // exceptions from the inner function still reach call's handlers.
                return dispatch(ev, names[fn], Arrays.copyOfRange(a, 1, a.length), row, column);
            }
            case "DSUM":
            case "DCOUNT":
            case "DCOUNTA":
            case "DAVERAGE":
            case "DMIN":
            case "DMAX":
            case "DPRODUCT":
            case "DSTDEV":
            case "DSTDEVP":
            case "DVAR":
            case "DVARP":
            case "DGET":
                return database(ev, name, a, row, column);

            // ---- text
            case "CONCATENATE": {
                StringBuilder s = new StringBuilder();
                for (int k = 0; k < a.length; k++)
                    s.append(text(s(ev, a, k, row, column)));
                return s.toString();
            }
            case "LEN":
            case "LENB":
                // Both count UTF-16 characters of the text, so LENB gives the same answer as LEN.
                return (double) text(s(ev, a, 0, row, column)).length();
            case "LEFT":
            case "LEFTB":
            case "RIGHT":
            case "RIGHTB": {
                String s = text(s(ev, a, 0, row, column));
                // The count defaults to 1 when absent or empty and is clamped to the text length:
                // LEFT("abc", 5) is "abc".
                int count = a.length > 1 && a[1] != MISSING ? (int) n(ev, a, 1, row, column) : 1;
                if (count < 0)
                    return Err.VALUE;
                count = Math.min(count, s.length());
                return name.startsWith("LEFT") ? s.substring(0, count) : s.substring(s.length() - count);
            }
            case "MID":
            case "MIDB": {
                String s = text(s(ev, a, 0, row, column));
                int start = (int) n(ev, a, 1, row, column), count = (int) n(ev, a, 2, row, column);
                // The start is 1-based. A start past the end gives empty text, and the end is
                // clamped: MID("abcdef", 5, 10) takes characters 5 and 6, "ef".
                if (start < 1 || count < 0)
                    return Err.VALUE;
                if (start > s.length())
                    return "";
                return s.substring(start - 1, Math.min(s.length(), start - 1 + count));
            }
            case "LOWER":
                return text(s(ev, a, 0, row, column)).toLowerCase();
            case "UPPER":
                return text(s(ev, a, 0, row, column)).toUpperCase();
            case "PROPER": {
                String s = text(s(ev, a, 0, row, column));
                StringBuilder out = new StringBuilder(s.length());
                // Every letter that follows a non-letter is capitalised, digits and apostrophes
                // included: "o'neil" becomes "O'Neil" and "2nd" becomes "2Nd".
                boolean start = true;
                for (char ch : s.toCharArray()) {
                    out.append(start ? Character.toUpperCase(ch) : Character.toLowerCase(ch));
                    start = !Character.isLetter(ch);
                }
                return out.toString();
            }
            case "TRIM":
                // trim removes leading and trailing control characters and spaces, then each inner
                // run of spaces shrinks to one.
                return text(s(ev, a, 0, row, column)).trim().replaceAll(" +", " ");
            case "CLEAN": {
                StringBuilder out = new StringBuilder();
                for (char ch : text(s(ev, a, 0, row, column)).toCharArray())
                    if (ch >= 32)
                        out.append(ch);
                return out.toString();
            }
            case "REPT": {
                String s = text(s(ev, a, 0, row, column));
                int count = (int) n(ev, a, 1, row, column);
                // The result is limited to 32,767 characters, and the long product keeps a large
                // count times length from wrapping past int before the check.
                if (count < 0 || (long) count * s.length() > 32767)
                    return Err.VALUE;
                StringBuilder out = new StringBuilder();
                for (int k = 0; k < count; k++)
                    out.append(s);
                return out.toString();
            }
            case "SUBSTITUTE": {
                String s = text(s(ev, a, 0, row, column)), old = text(s(ev, a, 1, row, column)), now = text(s(ev, a, 2, row, column));
                // Empty search text leaves the text unchanged.
                if (old.isEmpty())
                    return s;
                if (a.length > 3 && a[3] != MISSING) {
                    // With an instance number only that occurrence is replaced. Searching again
                    // from at + 1 lets matches overlap: "aaa" with "aa", instance 2, finds
                    // positions 0 and 1 and keeps the first "a". If there are fewer occurrences,
                    // the text is unchanged.
                    int which = (int) n(ev, a, 3, row, column);
                    if (which < 1)
                        return Err.VALUE;
                    int at = -1;
                    for (int k = 0; k < which; k++) {
                        at = s.indexOf(old, at + 1);
                        if (at < 0)
                            return s;
                    }
                    return s.substring(0, at) + now + s.substring(at + old.length());
                }
                return s.replace(old, now);
            }
            case "REPLACE":
            case "REPLACEB": {
                String s = text(s(ev, a, 0, row, column));
                int start = (int) n(ev, a, 1, row, column), count = (int) n(ev, a, 2, row, column);
                if (start < 1 || count < 0)
                    return Err.VALUE;
                // Both ends are clamped to the text, so a start past the end appends:
                // REPLACE("abc", 5, 1, "x") gives "abcx".
                int from = Math.min(start - 1, s.length());
                int to = Math.min(from + count, s.length());
                return s.substring(0, from) + text(s(ev, a, 3, row, column)) + s.substring(to);
            }
            case "FIND":
            case "FINDB":
            case "SEARCH":
            case "SEARCHB": {
                String what = text(s(ev, a, 0, row, column)), in = text(s(ev, a, 1, row, column));
                int start = a.length > 2 && a[2] != MISSING ? (int) n(ev, a, 2, row, column) : 1;
                // The start may go one past the end, where only empty search text can still be
                // found.
                if (start < 1 || start > in.length() + 1)
                    return Err.VALUE;
                int at;
                // FIND is a case-sensitive literal search. SEARCH turns *, ? and ~ into a
                // case-insensitive regular expression and finds it from the start.
                if (name.startsWith("FIND")) {
                    at = in.indexOf(what, start - 1);
                } else {
                    Pattern p = Pattern.compile(wildcard(what), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                    java.util.regex.Matcher matcher = p.matcher(in);
                    at = matcher.find(start - 1) ? matcher.start() : -1;
                }
                // Java's 0-based index becomes a 1-based position; nothing found is the value
                // error.
                return at < 0 ? (Object) Err.VALUE : (double) (at + 1);
            }
            case "EXACT":
                // String.equals compares case and every character exactly.
                return text(s(ev, a, 0, row, column)).equals(text(s(ev, a, 1, row, column)));
            case "CHAR": {
                int code = (int) n(ev, a, 0, row, column);
                if (code < 1 || code > 255)
                    return Err.VALUE;
                // Codes below 128 map straight to characters; 128 to 255 are decoded as one
                // windows-1252 byte.
                return String.valueOf((char) (code < 128 ? code : new String(new byte[]{(byte) code}, java.nio.charset.Charset.forName("windows-1252")).charAt(0)));
            }
            case "CODE": {
                String s = text(s(ev, a, 0, row, column));
                if (s.isEmpty())
                    return Err.VALUE;
                char ch = s.charAt(0);
                // A first character below 128 is its own code; otherwise its first byte in
                // windows-1252 is the answer.
                if (ch < 128)
                    return (double) ch;
                byte[] b = String.valueOf(ch).getBytes(java.nio.charset.Charset.forName("windows-1252"));
                return (double) (b[0] & 0xFF);
            }
            case "VALUE": {
                Object v = s(ev, a, 0, row, column);
                if (v instanceof Double)
                    return v;
                // Text is read as a number by Evaluator.parse; text it cannot read is the value
                // error.
                Double parsed = Evaluator.parse(text(v));
                return parsed == null ? Err.VALUE : (Object) parsed;
            }
            case "TEXT": {
                Object v = s(ev, a, 0, row, column);
                String format = text(s(ev, a, 1, row, column));
                // Text that parses as a number is formatted like a number. Any other non-number is
                // returned as text without the format.
                if (!(v instanceof Double)) {
                    Double parsed = v instanceof String ? Evaluator.parse((String) v) : null;
                    if (parsed == null)
                        return text(v);
                    v = parsed;
                }
                return HSSFDataFormatter.format((Double) v, format, ev.workbook.j.date1904);
            }
            case "FIXED":
            case "DOLLAR":
            case "USDOLLAR": {
                double v = n(ev, a, 0, row, column);
                // Decimals default to 2. The value is rounded half away from zero before
                // formatting, and a negative count rounds left of the point: FIXED(1234, -2) gives
                // "1,200".
                int decimals = a.length > 1 && a[1] != MISSING ? (int) n(ev, a, 1, row, column) : 2;
                boolean noCommas = name.equals("FIXED") && a.length > 2 && bool(s(ev, a, 2, row, column));
                double rounded = round(v, decimals, 0);
                StringBuilder pattern = new StringBuilder(noCommas ? "0" : "#,##0");
                if (decimals > 0) {
                    pattern.append('.');
                    for (int k = 0; k < decimals; k++)
                        pattern.append('0');
                }
                // US symbols fix the comma grouping and the decimal point whatever the default
                // locale. The magnitude is formatted and the sign added after.
                String body = new java.text.DecimalFormat(pattern.toString(), java.text.DecimalFormatSymbols.getInstance(Locale.US)).format(Math.abs(rounded));
                if (name.equals("FIXED"))
                    return (rounded < 0 ? "-" : "") + body;
                // A negative money amount is shown in parentheses: DOLLAR(-1234.567) gives
                // "($1,234.57)".
                return rounded < 0 ? "($" + body + ")" : "$" + body;
            }
            case "ASC":
            case "DBCS":
            case "JIS":
            case "PHONETIC":
                return text(s(ev, a, 0, row, column));
            case "HYPERLINK":
                // The friendly name is shown when it is given and not empty; otherwise the link
                // text itself.
                return a.length > 1 && a[1] != MISSING ? s(ev, a, 1, row, column) : s(ev, a, 0, row, column);

            // ---- lookup and reference
            case "ROW":
                // Positions are 1-based. Without an argument the answer is the formula's own row
                // plus 1.
                return a.length == 0 || a[0] == MISSING ? (double) (row + 1) : (double) (area(a, 0).firstRow + 1);
            case "COLUMN":
                return a.length == 0 || a[0] == MISSING ? (double) (column + 1) : (double) (area(a, 0).firstColumn + 1);
            case "ROWS":
                // An array counts its rows directly; anything else must be an area, or area()
                // throws.
                return a[0] instanceof Object[][] ? (double) ((Object[][]) a[0]).length : (double) area(a, 0).rows();
            case "COLUMNS":
                return a[0] instanceof Object[][] ? (double) ((Object[][]) a[0])[0].length : (double) area(a, 0).columns();
            case "AREAS":
                return a[0] instanceof Area ? 1.0 : Err.VALUE;
            case "CHOOSE": {
                // The index is cut to an integer, and a[k] is returned raw, so a chosen area stays
                // a reference: CHOOSE(2, "a", "b") returns a[2], "b". An empty choice gives 0.
                int k = (int) n(ev, a, 0, row, column);
                if (k < 1 || k >= a.length)
                    return Err.VALUE;
                return a[k] == MISSING ? 0.0 : a[k];
            }
            case "INDEX": {
                // A missing or empty row or column means 0, which for an area selects the whole
                // row span or column span.
                int r = a.length > 1 && a[1] != MISSING ? (int) n(ev, a, 1, row, column) : 0;
                int c = a.length > 2 && a[2] != MISSING ? (int) n(ev, a, 2, row, column) : 0;
                if (a[0] instanceof Area) {
                    Area area = (Area) a[0];
                    // A single-row area with one index reads that index as a column: INDEX of a
                    // one-row area with 3 picks its third cell.
                    if (area.rows() == 1 && a.length == 2) {
                        c = r;
                        r = 1;
                    }
                    if (r < 0 || c < 0 || r > area.rows() || c > area.columns())
                        return Err.REF;
                    int r1 = r == 0 ? area.firstRow : area.firstRow + r - 1;
                    int r2 = r == 0 ? area.lastRow : r1;
                    int c1 = c == 0 ? area.firstColumn : area.firstColumn + c - 1;
                    int c2 = c == 0 ? area.lastColumn : c1;
                    // The answer is an Area, not a value, so INDEX can feed functions that need a
                    // reference.
                    return new Area(area.sheet, r1, r2, c1, c2);
                }
                Object[][] g = ev.grid(a[0], row, column);
                if (g.length == 1 && a.length == 2) {
                    c = r;
                    r = 1;
                }
                // Arrays use 1-based indices. A column of 0 is allowed only when the array has one
                // column, and Math.max then maps it to column 1: INDEX({1,2;3,4}, 2, 1) gives 3.
                if (r < 1 || c < 1 && g[0].length > 1 || r > g.length || c > g[0].length)
                    return Err.REF;
                return g[r - 1][Math.max(c, 1) - 1];
            }
            case "MATCH": {
                Object v = s(ev, a, 0, row, column);
                List<Object> list = new ArrayList<>();
                ev.spread(a[1], list, row, column);
                // The match type defaults to 1, the last value not greater in a sorted list. The
                // found 0-based index becomes a 1-based position.
                int type = a.length > 2 && a[2] != MISSING ? (int) n(ev, a, 2, row, column) : 1;
                int k = match(v, list, type);
                return k < 0 ? (Object) Err.NA : (double) (k + 1);
            }
            case "VLOOKUP":
            case "HLOOKUP": {
                boolean vertical = name.equals("VLOOKUP");
                Object v = s(ev, a, 0, row, column);
                Object[][] g = ev.grid(a[1], row, column);
                int index = (int) n(ev, a, 2, row, column);
                // Approximate lookup is the default; only a given, non-empty, false fourth
                // argument asks for an exact match.
                boolean approximate = a.length < 4 || a[3] == MISSING || bool(s(ev, a, 3, row, column));
                int lines = vertical ? g.length : g[0].length;
                int width = vertical ? g[0].length : g.length;
                if (index < 1)
                    return Err.VALUE;
                // An index wider than the grid is still allowed when the argument is an area wide
                // enough to cover it; the cell is then read straight from the sheet below.
                if (index > width && !(a[1] instanceof Area && index <= (vertical ? ((Area) a[1]).columns() : ((Area) a[1]).rows())))
                    return Err.REF;
                List<Object> keys = new ArrayList<>();
                for (int k = 0; k < lines; k++)
                    keys.add(vertical ? g[k][0] : g[0][k]);
                int k = match(v, keys, approximate ? 1 : 0);
                if (k < 0)
                    return Err.NA;
                if (a[1] instanceof Area) {
                    Area area = (Area) a[1];
                    return vertical ? ev.value(area.sheet, area.firstRow + k, area.firstColumn + index - 1)
                            : ev.value(area.sheet, area.firstRow + index - 1, area.firstColumn + k);
                }
                return vertical ? g[k][index - 1] : g[index - 1][k];
            }
            case "LOOKUP": {
                Object v = s(ev, a, 0, row, column);
                Object[][] g = ev.grid(a[1], row, column);
                // A shape with at least as many rows as columns is searched down its first column,
                // otherwise across its first row; the match is always approximate.
                boolean vertical = g.length >= g[0].length;
                List<Object> keys = new ArrayList<>();
                for (int k = 0; k < (vertical ? g.length : g[0].length); k++)
                    keys.add(vertical ? g[k][0] : g[0][k]);
                int k = match(v, keys, 1);
                if (k < 0)
                    return Err.NA;
                if (a.length > 2) {
                    List<Object> results = new ArrayList<>();
                    ev.spread(a[2], results, row, column);
                    // With a result vector, the item at the matched position is returned, or NA
                    // when the vector is shorter.
                    return k < results.size() ? results.get(k) : Err.NA;
                }
                // Without one, the answer comes from the last column or last row at the matched
                // position.
                return vertical ? g[k][g[0].length - 1] : g[g.length - 1][k];
            }
            case "OFFSET": {
                Area base = area(a, 0);
                int dr = (int) n(ev, a, 1, row, column), dc = (int) n(ev, a, 2, row, column);
                // Height and width default to the base area's size, so OFFSET of a single cell
                // moved by 2 rows and 1 column is again one cell.
                int h = a.length > 3 && a[3] != MISSING ? (int) n(ev, a, 3, row, column) : base.rows();
                int w = a.length > 4 && a[4] != MISSING ? (int) n(ev, a, 4, row, column) : base.columns();
                int r1 = base.firstRow + dr, c1 = base.firstColumn + dc;
                // A result outside 0-based rows 0–65535 and columns 0–255, or an empty size, is a
                // reference error.
                if (r1 < 0 || c1 < 0 || h < 1 || w < 1 || r1 + h - 1 > 65535 || c1 + w - 1 > 255)
                    return Err.REF;
                return new Area(base.sheet, r1, r1 + h - 1, c1, c1 + w - 1);
            }
            case "INDIRECT": {
                String ref = text(s(ev, a, 0, row, column));
                // The text is parsed against the workbook; text that does not parse is a reference
                // error.
                org.apache.poi.hssf.b.CellRangeAddressBase range = org.apache.poi.hssf.b.CellRangeAddress.a(ref, ev.workbook);
                if (range == null)
                    return Err.REF;
                HSSFSheet sheet = range.e >= 0 ? ev.workbook.f(range.e) : ev.current != null ? ev.current.p() : ev.workbook.f(0);
                // The Area is built from the parsed range's fields and the sheet chosen on the
                // previous line.
                return new Area(sheet, range.a, range.c, range.b, range.d);
            }
            case "ADDRESS": {
                int r = (int) n(ev, a, 0, row, column), c = (int) n(ev, a, 1, row, column);
                int abs = a.length > 2 && a[2] != MISSING ? (int) n(ev, a, 2, row, column) : 1;
                if (r < 1 || c < 1)
                    return Err.VALUE;
                String col = org.apache.poi.hssf.b.CellRangeAddressBase.columnName(c - 1);
                // Mode 1 makes both parts absolute, 2 only the row, 3 only the column, and any
                // other value neither: ADDRESS(3, 2) gives "$B$3" and mode 4 gives "B3".
                boolean absRow = abs == 1 || abs == 2, absCol = abs == 1 || abs == 3;
                String ref = (absCol ? "$" : "") + col + (absRow ? "$" : "") + r;
                if (a.length > 4 && a[4] != MISSING)
                    ref = org.apache.poi.hssf.b.CellRangeAddressBase.quoteSheetName(text(s(ev, a, 4, row, column))) + "!" + ref;
                return ref;
            }

            // ---- date and time
            case "DATE": {
                int y = (int) n(ev, a, 0, row, column), mo = (int) n(ev, a, 1, row, column), d = (int) n(ev, a, 2, row, column);
                // Years below 1900 have 1900 added, so 99 means 1999. Months and days out of range
                // roll over inside serial.
                if (y < 1900)
                    y += 1900;
                return serial(y, mo, d);
            }
            case "TIME": {
                double h = n(ev, a, 0, row, column), mi = n(ev, a, 1, row, column), sec = n(ev, a, 2, row, column);
                // The total seconds as a fraction of a day, with whole days dropped: TIME(25, 0,
                // 0) is 25/24, which wraps to 1/24.
                double t = (h * 3600 + mi * 60 + sec) / 86400;
                t -= Math.floor(t);
                return t;
            }
            case "YEAR":
                return (double) calendar(n(ev, a, 0, row, column)).get(Calendar.YEAR);
            case "MONTH":
                // Calendar.MONTH counts from 0, hence the +1.
                return (double) (calendar(n(ev, a, 0, row, column)).get(Calendar.MONTH) + 1);
            case "DAY": {
                double v = n(ev, a, 0, row, column);
                // Serial 0 has day 0, which the calendar would show as the last day of the year
                // before.
                return Math.floor(v) == 0 ? 0.0 : (double) calendar(v).get(Calendar.DAY_OF_MONTH);
            }
            case "HOUR":
            case "MINUTE":
            case "SECOND": {
                double v = n(ev, a, 0, row, column);
                // The day fraction becomes whole seconds by rounding: 0.75 gives 64,800 s and HOUR
                // 18.
                long seconds = Math.round((v - Math.floor(v)) * 86400);
                if (name.equals("HOUR"))
                    return (double) (seconds / 3600 % 24);
                if (name.equals("MINUTE"))
                    return (double) (seconds / 60 % 60);
                return (double) (seconds % 60);
            }
            case "WEEKDAY": {
                int dow = calendar(n(ev, a, 0, row, column)).get(Calendar.DAY_OF_WEEK); // 1 Sunday
                int type = a.length > 1 && a[1] != MISSING ? (int) n(ev, a, 1, row, column) : 1;
                // Type 2 numbers Monday 1 to Sunday 7: Monday (Calendar 2) gives 7 % 7 + 1 = 1,
                // and Sunday (1) gives 6 + 1 = 7.
                if (type == 2)
                    return (double) ((dow + 5) % 7 + 1);
                // Type 3 numbers Monday 0 to Sunday 6; any other type keeps the Sunday-first
                // numbering.
                if (type == 3)
                    return (double) ((dow + 5) % 7);
                return (double) dow;
            }
            case "WEEKNUM": {
                Calendar cal = calendar(n(ev, a, 0, row, column));
                int type = a.length > 1 && a[1] != MISSING ? (int) n(ev, a, 1, row, column) : 1;
                int day = cal.get(Calendar.DAY_OF_YEAR);
                Calendar jan1 = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                jan1.clear();
                jan1.set(cal.get(Calendar.YEAR), 0, 1);
                // first is how many days the year's first day lies after the week's start, Sunday
                // for type 1 or Monday for type 2, kept in 0 … 6.
                int first = jan1.get(Calendar.DAY_OF_WEEK) - (type == 2 ? 2 : 1);
                if (first < 0)
                    first += 7;
                // Days before the first week start are counted as week 1. If the year starts on a
                // Wednesday under type 1, first is 3, and day 5 falls in week (4 + 3)/7 + 1 = 2.
                return (double) ((day - 1 + first) / 7 + 1);
            }
            case "NOW":
                return now();
            case "TODAY":
                // The floor keeps only the day part of the local date and time.
                return Math.floor(now());
            case "DATEVALUE": {
                Double v = dateValue(text(s(ev, a, 0, row, column)));
                // dateValue gives the full serial; the floor keeps the date, so time-only text
                // gives 0.
                return v == null ? Err.VALUE : (Object) Math.floor(v);
            }
            case "TIMEVALUE": {
                Double v = dateValue(text(s(ev, a, 0, row, column)));
                // Only the fraction of the day is kept, so any date in the text is ignored.
                return v == null ? Err.VALUE : (Object) (v - Math.floor(v));
            }
            case "DAYS360": {
                Calendar s = calendar(n(ev, a, 0, row, column)), e = calendar(n(ev, a, 1, row, column));
                boolean european = a.length > 2 && bool(s(ev, a, 2, row, column));
                int d1 = s.get(Calendar.DAY_OF_MONTH), d2 = e.get(Calendar.DAY_OF_MONTH);
                // The European method caps both days at 30.
                if (european) {
                    d1 = Math.min(d1, 30);
                    d2 = Math.min(d2, 30);
                } else {
                    // The US method makes a start on day 31 or on the last day of February day 30.
                    // An end on day 31 becomes 30 only when the start is now 30.
                    if (d1 == 31 || lastOfFebruary(s))
                        d1 = 30;
                    if (d2 == 31 && d1 == 30)
                        d2 = 30;
                }
                // Each year counts 360 days and each month 30, plus the adjusted day difference.
                return (double) ((e.get(Calendar.YEAR) - s.get(Calendar.YEAR)) * 360 + (e.get(Calendar.MONTH) - s.get(Calendar.MONTH)) * 30 + d2 - d1);
            }
            case "EDATE":
            case "EOMONTH": {
                Calendar cal = calendar(n(ev, a, 0, row, column));
                // Calendar.add keeps the day within the new month, so adding one month to day 31
                // of a month with 30-day next month gives day 30.
                cal.add(Calendar.MONTH, (int) n(ev, a, 1, row, column));
                if (name.equals("EOMONTH"))
                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                // EOMONTH has moved to the month's last day; the serial is floored to a whole day.
                return Math.floor(serial(cal));
            }
            case "NETWORKDAYS":
            case "WORKDAY": {
                double start = Math.floor(n(ev, a, 0, row, column));
                // Holidays are floored to whole days so they compare equal to the day serials in
                // the loops.
                List<Double> holidays = new ArrayList<>();
                if (a.length > 2 && a[2] != MISSING)
                    for (Object v : numbersOf(ev, new Object[]{a[2]}, row, column))
                        holidays.add(Math.floor((Double) v));
                if (name.equals("NETWORKDAYS")) {
                    double end = Math.floor(n(ev, a, 1, row, column));
                    int sign = end >= start ? 1 : -1;
                    int count = 0;
                    // Both ends are counted. An end before the start walks backwards and gives a
                    // negative count.
                    for (double d = start; sign > 0 ? d <= end : d >= end; d += sign)
                        if (workday(d) && !holidays.contains(d))
                            count++;
                    return (double) (sign * count);
                }
                int days = (int) n(ev, a, 1, row, column);
                int step = days >= 0 ? 1 : -1;
                double d = start;
                // Steps away from the start one day at a time and counts only weekdays that are
                // not holidays. With 0 days the start itself is returned, even on a weekend.
                for (int k = 0; k < Math.abs(days); ) {
                    d += step;
                    if (workday(d) && !holidays.contains(d))
                        k++;
                }
                return d;
            }
            case "YEARFRAC": {
                double s = Math.floor(n(ev, a, 0, row, column)), e = Math.floor(n(ev, a, 1, row, column));
                int basis = a.length > 2 && a[2] != MISSING ? (int) n(ev, a, 2, row, column) : 0;
                if (basis < 0 || basis > 4 || s < 0 || e < 0)
                    return Err.NUM;
                // Serials are floored and the basis must be 0 to 4; the fraction itself comes from
                // AnalysisFunctions.yearFrac.
                return AnalysisFunctions.yearFrac(s, e, basis);
            }
            case "DATEDIF": {
                double s = Math.floor(n(ev, a, 0, row, column)), e = Math.floor(n(ev, a, 1, row, column));
                String unit = text(s(ev, a, 2, row, column)).toUpperCase(Locale.ROOT);
                if (s > e)
                    return Err.NUM;
                Calendar cs = calendar(s), ce = calendar(e);
                // Whole months between the dates, one fewer when the end day of the month is
                // earlier than the start's: day 31 to day 30 of the next month gives 1 - 1 = 0.
                int months = (ce.get(Calendar.YEAR) - cs.get(Calendar.YEAR)) * 12 + ce.get(Calendar.MONTH) - cs.get(Calendar.MONTH);
                if (ce.get(Calendar.DAY_OF_MONTH) < cs.get(Calendar.DAY_OF_MONTH))
                    months--;
                switch (unit) {
                    case "D":
                        return e - s;
                    case "M":
                        return (double) months;
                    case "Y":
                        return (double) (months / 12);
                    case "YM":
                        return (double) (months % 12);
                    case "MD": {
                        // Days since the last monthly anniversary. A negative difference borrows
                        // the length of the month before the end date's month.
                        int d = ce.get(Calendar.DAY_OF_MONTH) - cs.get(Calendar.DAY_OF_MONTH);
                        if (d < 0) {
                            Calendar prev = (Calendar) ce.clone();
                            prev.add(Calendar.MONTH, -1);
                            d += prev.getActualMaximum(Calendar.DAY_OF_MONTH);
                        }
                        return (double) d;
                    }
                    case "YD": {
                        // The start is moved into the end's year and back one year if that passes
                        // the end, so YD counts days since the latest anniversary.
                        Calendar shifted = (Calendar) cs.clone();
                        shifted.set(Calendar.YEAR, ce.get(Calendar.YEAR));
                        if (shifted.after(ce))
                            shifted.add(Calendar.YEAR, -1);
                        return Math.floor(serial(ce)) - Math.floor(serial(shifted));
                    }
                    default:
                        return Err.NUM;
                }
            }

            // ---- financial
            case "PV":
            case "FV":
            case "PMT":
            case "NPER": {
                double rate = n(ev, a, 0, row, column);
                // The argument slots mean different things per function: PV(rate, nper, pmt, fv),
                // FV(rate, nper, pmt, pv), PMT(rate, nper, pv, fv), NPER(rate, pmt, pv, fv).
                double x1 = n(ev, a, 1, row, column), x2 = n(ev, a, 2, row, column);
                double x3 = a.length > 3 && a[3] != MISSING ? n(ev, a, 3, row, column) : 0;
                // Any non-zero type means payments at the start of each period.
                int type = a.length > 4 && a[4] != MISSING && n(ev, a, 4, row, column) != 0 ? 1 : 0;
                switch (name) {
                    case "PV":
                        return pv(rate, x1, x2, x3, type);
                    case "FV":
                        return fv(rate, x1, x2, x3, type);
                    case "PMT":
                        return pmt(rate, x1, x2, x3, type);
                    default:
                        return nper(rate, x1, x2, x3, type);
                }
            }
            case "RATE": {
                double nper = n(ev, a, 0, row, column), pmt = n(ev, a, 1, row, column), pv = n(ev, a, 2, row, column);
                double fv = a.length > 3 && a[3] != MISSING ? n(ev, a, 3, row, column) : 0;
                int type = a.length > 4 && a[4] != MISSING && n(ev, a, 4, row, column) != 0 ? 1 : 0;
                double guess = a.length > 5 && a[5] != MISSING ? n(ev, a, 5, row, column) : 0.1;
                double r = guess;
                // A Newton search from the guess, at most 100 steps. The derivative is a forward
                // difference with step 1e-7, and a change under 1e-10 counts as converged. Without
                // convergence, or with a flat derivative, the answer is NUM.
                for (int k = 0; k < 100; k++) {
                    double f = fv(r, nper, pmt, pv, type) - fv;
                    double h = 1e-7;
                    double df = (fv(r + h, nper, pmt, pv, type) - fv - f) / h;
                    if (df == 0)
                        break;
                    double next = r - (f + fv - fv) / df;
                    if (Math.abs(next - r) < 1e-10)
                        return next;
                    r = next;
                }
                return Err.NUM;
            }
            case "IPMT":
            case "PPMT": {
                double rate = n(ev, a, 0, row, column), per = n(ev, a, 1, row, column), nper = n(ev, a, 2, row, column), pv = n(ev, a, 3, row, column);
                double fv = a.length > 4 && a[4] != MISSING ? n(ev, a, 4, row, column) : 0;
                int type = a.length > 5 && a[5] != MISSING && n(ev, a, 5, row, column) != 0 ? 1 : 0;
                double ipmt = ipmt(rate, per, nper, pv, fv, type);
                // Principal is the whole payment minus its interest part.
                return name.equals("IPMT") ? ipmt : pmt(rate, nper, pv, fv, type) - ipmt;
            }
            case "CUMIPMT":
            case "CUMPRINC": {
                double rate = n(ev, a, 0, row, column), nper = n(ev, a, 1, row, column), pv = n(ev, a, 2, row, column);
                int start = (int) n(ev, a, 3, row, column), end = (int) n(ev, a, 4, row, column);
                int type = (int) n(ev, a, 5, row, column);
                // All six arguments are required and the future value is fixed at 0. Rate, periods
                // and present value must be positive, and the type must be 0 or 1.
                if (rate <= 0 || nper <= 0 || pv <= 0 || start < 1 || end < start || type < 0 || type > 1)
                    return Err.NUM;
                double sum = 0;
                // Sums the interest or principal part of each period from start to end, both
                // included.
                for (int per = start; per <= end; per++) {
                    double i = ipmt(rate, per, nper, pv, 0, type);
                    sum += name.equals("CUMIPMT") ? i : pmt(rate, nper, pv, 0, type) - i;
                }
                return sum;
            }
            case "ISPMT": {
                double rate = n(ev, a, 0, row, column), per = n(ev, a, 1, row, column), nper = n(ev, a, 2, row, column), pv = n(ev, a, 3, row, column);
                // Interest for period per when the principal is repaid in equal parts, with
                // periods counted from 0: ISPMT(0.1, 0, 10, 1000) gives -100.
                return pv * rate * (per / nper - 1);
            }
            case "NPV": {
                double rate = n(ev, a, 0, row, column);
                double sum = 0;
                int k = 1;
                for (Object v : numbersOf(ev, Arrays.copyOfRange(a, 1, a.length), row, column))
                    sum += (Double) v / Math.pow(1 + rate, k++);
                return sum;
            }
            case "IRR": {
                double[] flows = toArray(numbersOf(ev, new Object[]{a[0]}, row, column));
                double guess = a.length > 1 && a[1] != MISSING ? n(ev, a, 1, row, column) : 0.1;
                // Without dates the flows fall at periods 0, 1, 2, ….
                return irr(flows, null, guess);
            }
            case "XNPV": {
                double rate = n(ev, a, 0, row, column);
                double[] flows = toArray(numbersOf(ev, new Object[]{a[1]}, row, column));
                double[] dates = toArray(numbersOf(ev, new Object[]{a[2]}, row, column));
                double sum = 0;
                for (int k = 0; k < flows.length; k++)
                    sum += flows[k] / Math.pow(1 + rate, (dates[k] - dates[0]) / 365);
                return sum;
            }
            case "XIRR": {
                double[] flows = toArray(numbersOf(ev, new Object[]{a[0]}, row, column));
                double[] dates = toArray(numbersOf(ev, new Object[]{a[1]}, row, column));
                double guess = a.length > 2 && a[2] != MISSING ? n(ev, a, 2, row, column) : 0.1;
                return irr(flows, dates, guess);
            }
            case "MIRR": {
                double[] flows = toArray(numbersOf(ev, new Object[]{a[0]}, row, column));
                double finance = n(ev, a, 1, row, column), reinvest = n(ev, a, 2, row, column);
                double pvNeg = 0, fvPos = 0;
                int nn = flows.length;
                // Outflows are discounted to time 0 at the finance rate, and inflows are
                // compounded to the last period at the reinvest rate.
                for (int k = 0; k < nn; k++) {
                    if (flows[k] < 0)
                        pvNeg += flows[k] / Math.pow(1 + finance, k);
                    else
                        fvPos += flows[k] * Math.pow(1 + reinvest, nn - 1 - k);
                }
                if (pvNeg == 0 || fvPos == 0)
                    return Err.DIV0;
                // The n-1-th root of the inflow value over the outflow value, minus 1: flows
                // {-100, 121} give 121/100 = 1.21 to the power 1, so 0.21.
                return Math.pow(-fvPos / pvNeg, 1.0 / (nn - 1)) - 1;
            }
            case "SLN": {
                double life = n(ev, a, 2, row, column);
                return life == 0 ? Err.DIV0 : (Object) ((n(ev, a, 0, row, column) - n(ev, a, 1, row, column)) / life);
            }
            case "SYD": {
                double cost = n(ev, a, 0, row, column), salvage = n(ev, a, 1, row, column), life = n(ev, a, 2, row, column), per = n(ev, a, 3, row, column);
                if (life <= 0 || per < 1 || per > life)
                    return Err.NUM;
                // Sum-of-years'-digits: cost 100, salvage 10, life 3, period 1 gives 90·3·2/12 =
                // 45.
                return (cost - salvage) * (life - per + 1) * 2 / (life * (life + 1));
            }
            case "DDB": {
                double cost = n(ev, a, 0, row, column), salvage = n(ev, a, 1, row, column), life = n(ev, a, 2, row, column), per = n(ev, a, 3, row, column);
                double factor = a.length > 4 && a[4] != MISSING ? n(ev, a, 4, row, column) : 2;
                if (life <= 0 || per < 1 || per > life)
                    return Err.NUM;
                double value = cost, dep = 0;
                // Each period takes value·factor/life, never more than brings the value down to
                // salvage: cost 1000, salvage 100, life 5 give 400 in period 1, then 240.
                for (int k = 1; k <= per; k++) {
                    dep = Math.min(value * factor / life, Math.max(value - salvage, 0));
                    value -= dep;
                }
                return dep;
            }
            case "DB": {
                double cost = n(ev, a, 0, row, column), salvage = n(ev, a, 1, row, column), life = n(ev, a, 2, row, column), per = n(ev, a, 3, row, column);
                double month = a.length > 4 && a[4] != MISSING ? n(ev, a, 4, row, column) : 12;
                if (cost <= 0 || life <= 0)
                    return Err.NUM;
                // The rate is rounded to three decimals: cost 1000, salvage 100, life 5 give 1 -
                // 0.1^0.2 ≈ 0.369.
                double rate = round(1 - Math.pow(salvage / cost, 1 / life), 3, 0);
                // The first period counts only its months, so a start 6 months before year end
                // takes half a year.
                double value = cost, dep = cost * rate * month / 12;
                value -= dep;
                for (int k = 2; k <= per; k++) {
                    // A period beyond the life takes only the months the first period left out.
                    dep = k > life ? value * rate * (12 - month) / 12 : value * rate;
                    value -= dep;
                }
                return dep;
            }
            case "EFFECT": {
                double nominal = n(ev, a, 0, row, column), periods = Math.floor(n(ev, a, 1, row, column));
                if (nominal <= 0 || periods < 1)
                    return Err.NUM;
                // Compounding the nominal rate over the floored periods: 0.12 with 12 gives 1.01¹²
                // - 1 ≈ 0.1268.
                return Math.pow(1 + nominal / periods, periods) - 1;
            }
            case "NOMINAL": {
                double effect = n(ev, a, 0, row, column), periods = Math.floor(n(ev, a, 1, row, column));
                if (effect <= 0 || periods < 1)
                    return Err.NUM;
                return periods * (Math.pow(1 + effect, 1 / periods) - 1);
            }
            case "FVSCHEDULE": {
                // Applies each rate in turn: 100 with {0.1, 0.2} gives 100·1.1·1.2 = 132.
                double v = n(ev, a, 0, row, column);
                for (Object r : numbersOf(ev, new Object[]{a[1]}, row, column))
                    v *= 1 + (Double) r;
                return v;
            }
            case "DOLLARDE":
            case "DOLLARFR": {
                double v = n(ev, a, 0, row, column), fraction = Math.floor(n(ev, a, 1, row, column));
                if (fraction <= 0)
                    return Err.DIV0;
                double whole = v < 0 ? Math.ceil(v) : Math.floor(v);
                double part = v - whole;
                // digits is the power of ten at least as large as the fraction: 16 gives 100, and
                // 1 gives 1.
                double digits = Math.pow(10, Math.ceil(Math.log10(fraction)));
                // DOLLARDE(1.02, 16) is 1 + 0.02·100/16 = 1.125, and DOLLARFR(1.125, 16) turns it
                // back into 1.02.
                return name.equals("DOLLARDE") ? whole + part * digits / fraction : whole + part * fraction / digits;
            }

            // ---- engineering
            case "BIN2DEC":
            case "OCT2DEC":
            case "HEX2DEC": {
                int radix = name.startsWith("BIN") ? 2 : name.startsWith("OCT") ? 8 : 16;
                // fromBase reads up to 10 digits and treats a 10-digit value in the upper half as
                // negative.
                return (double) fromBase(text(s(ev, a, 0, row, column)), radix);
            }
            case "DEC2BIN":
            case "DEC2OCT":
            case "DEC2HEX":
            case "BIN2OCT":
            case "BIN2HEX":
            case "OCT2BIN":
            case "OCT2HEX":
            case "HEX2BIN":
            case "HEX2OCT": {
                int from = name.startsWith("DEC") ? 10 : name.startsWith("BIN") ? 2 : name.startsWith("OCT") ? 8 : 16;
                int to = name.endsWith("BIN") ? 2 : name.endsWith("OCT") ? 8 : 16;
                // A decimal source is floored; the other bases are read from text through
                // fromBase.
                long v = from == 10 ? (long) Math.floor(n(ev, a, 0, row, column)) : fromBase(text(s(ev, a, 0, row, column)), from);
                int places = a.length > 1 && a[1] != MISSING ? (int) n(ev, a, 1, row, column) : 0;
                return toBase(v, to, places);
            }
            case "DELTA":
                // The second value defaults to 0; equality is exact floating comparison.
                return n(ev, a, 0, row, column) == (a.length > 1 && a[1] != MISSING ? n(ev, a, 1, row, column) : 0) ? 1.0 : 0.0;
            case "GESTEP":
                return n(ev, a, 0, row, column) >= (a.length > 1 && a[1] != MISSING ? n(ev, a, 1, row, column) : 0) ? 1.0 : 0.0;
            case "ERF": {
                double lo = n(ev, a, 0, row, column);
                // With a second bound the answer is erf(upper) - erf(lower), the integral between
                // them.
                if (a.length > 1 && a[1] != MISSING)
                    return erf(n(ev, a, 1, row, column)) - erf(lo);
                return erf(lo);
            }
            case "ERFC":
                return 1 - erf(n(ev, a, 0, row, column));
            // ---- distributions
            case "GAMMADIST": {
                double x = n(ev, a, 0, row, column), alpha = n(ev, a, 1, row, column), beta = n(ev, a, 2, row, column);
                if (x < 0 || alpha <= 0 || beta <= 0)
                    return Err.NUM;
                // Cumulative uses gammaP on x scaled by β. The density is formed as exp of a sum
                // of logs, so the power and gamma terms are not each computed in full.
                if (bool(s(ev, a, 3, row, column)))
                    return gammaP(alpha, x / beta);
                return Math.exp((alpha - 1) * Math.log(x) - x / beta - gammaLn(alpha) - alpha * Math.log(beta));
            }
            case "GAMMAINV": {
                final double alpha = n(ev, a, 1, row, column), beta = n(ev, a, 2, row, column);
                double p = n(ev, a, 0, row, column);
                if (p < 0 || p >= 1 || alpha <= 0 || beta <= 0)
                    return Err.NUM;
                // Bisection between 0 and the larger of 1 and fifty times the mean α·β.
                return inverse(p, 0, Math.max(1, alpha * beta * 50), x -> gammaP(alpha, x / beta));
            }
            case "BETADIST":
            case "BETAINV": {
                double x = n(ev, a, 0, row, column);
                final double alpha = n(ev, a, 1, row, column), beta = n(ev, a, 2, row, column);
                final double lo = a.length > 3 && a[3] != MISSING ? n(ev, a, 3, row, column) : 0;
                final double hi = a.length > 4 && a[4] != MISSING ? n(ev, a, 4, row, column) : 1;
                if (alpha <= 0 || beta <= 0 || lo >= hi)
                    return Err.NUM;
                if (name.equals("BETADIST")) {
                    if (x < lo || x > hi)
                        return Err.NUM;
                    // x is rescaled from [lo, hi] to [0, 1] before the incomplete beta.
                    return betaI(alpha, beta, (x - lo) / (hi - lo));
                }
                if (x <= 0 || x > 1)
                    return Err.NUM;
                // The inverse is found on [0, 1] by bisection and scaled back into [lo, hi].
                return lo + (hi - lo) * inverse(x, 0, 1, t -> betaI(alpha, beta, t));
            }
            case "CHIDIST": {
                double x = n(ev, a, 0, row, column), df = Math.floor(n(ev, a, 1, row, column));
                if (x < 0 || df < 1)
                    return Err.NUM;
                // The right tail, 1 - P(df/2, x/2).
                return 1 - gammaP(df / 2, x / 2);
            }
            case "CHIINV": {
                double p = n(ev, a, 0, row, column);
                final double df = Math.floor(n(ev, a, 1, row, column));
                if (p <= 0 || p > 1 || df < 1)
                    return Err.NUM;
                // Looks for the x whose lower tail is 1 - p, searching up to the larger of 100 and
                // 20·df.
                return inverse(1 - p, 0, Math.max(100, df * 20), x -> gammaP(df / 2, x / 2));
            }
            case "TDIST": {
                double x = n(ev, a, 0, row, column), df = Math.floor(n(ev, a, 1, row, column));
                int tails = (int) n(ev, a, 2, row, column);
                if (x < 0 || df < 1 || tails < 1 || tails > 2)
                    return Err.NUM;
                // tTail is one-tailed, so two tails double it; x must not be negative.
                return tails * tTail(x, df);
            }
            case "TINV": {
                double p = n(ev, a, 0, row, column);
                final double df = Math.floor(n(ev, a, 1, row, column));
                if (p <= 0 || p > 1 || df < 1)
                    return Err.NUM;
                // A two-tailed inverse: the t whose upper tail is p/2, searched in [0, 10000]. p =
                // 1 gives t near 0.
                return inverse(1 - p / 2, 0, 1e4, t -> 1 - tTail(t, df));
            }
            case "FDIST": {
                double x = n(ev, a, 0, row, column), d1 = Math.floor(n(ev, a, 1, row, column)), d2 = Math.floor(n(ev, a, 2, row, column));
                if (x < 0 || d1 < 1 || d2 < 1)
                    return Err.NUM;
                return fTail(x, d1, d2);
            }
            case "FINV": {
                double p = n(ev, a, 0, row, column);
                final double d1 = Math.floor(n(ev, a, 1, row, column)), d2 = Math.floor(n(ev, a, 2, row, column));
                if (p <= 0 || p > 1 || d1 < 1 || d2 < 1)
                    return Err.NUM;
                return inverse(1 - p, 0, 1e4, x -> 1 - fTail(x, d1, d2));
            }
            case "CRITBINOM": {
                int trials = (int) n(ev, a, 0, row, column);
                double p = n(ev, a, 1, row, column), alpha = n(ev, a, 2, row, column);
                if (trials < 0 || p < 0 || p > 1 || alpha <= 0 || alpha >= 1)
                    return Err.NUM;
                double sum = 0;
                // The smallest k whose cumulative binomial probability reaches alpha. If rounding
                // keeps the sum just short of alpha, the loop ends and trials is returned.
                for (int k = 0; k <= trials; k++) {
                    sum += combin(trials, k) * Math.pow(p, k) * Math.pow(1 - p, trials - k);
                    if (sum >= alpha)
                        return (double) k;
                }
                return (double) trials;
            }
            case "CHITEST": {
                Object[][] actual = ev.grid(a[0], row, column), expected = ev.grid(a[1], row, column);
                if (actual.length != expected.length || actual[0].length != expected[0].length)
                    return Err.NA;
                double chi = 0;
                for (int r = 0; r < actual.length; r++)
                    for (int c = 0; c < actual[0].length; c++) {
                        // Non-numbers count as 0 in both grids, and a zero expected count is DIV0.
                        double o = actual[r][c] instanceof Double ? (Double) actual[r][c] : 0;
                        double e = expected[r][c] instanceof Double ? (Double) expected[r][c] : 0;
                        if (e == 0)
                            return Err.DIV0;
                        chi += (o - e) * (o - e) / e;
                    }
                int rows = actual.length, cols = actual[0].length;
                // A table has (rows - 1)·(columns - 1) degrees of freedom, and a single row or
                // column has its length minus 1.
                double df = rows > 1 && cols > 1 ? (rows - 1) * (cols - 1) : Math.max(rows, cols) - 1;
                return 1 - gammaP(df / 2, chi / 2);
            }
            case "TTEST":
            case "FTEST": {
                double[] x = toArray(numbersOf(ev, new Object[]{a[0]}, row, column));
                double[] y2 = toArray(numbersOf(ev, new Object[]{a[1]}, row, column));
                if (x.length < 2 || y2.length < 2)
                    return Err.DIV0;
                double vx = (Double) stat("VAR", x), vy = (Double) stat("VAR", y2);
                if (name.equals("FTEST")) {
                    double f = vx / vy;
                    // The variance ratio's tail on the side it falls, doubled and capped at 1.
                    double tail = f > 1 ? fTail(f, x.length - 1, y2.length - 1) : 1 - fTail(f, x.length - 1, y2.length - 1);
                    return Math.min(1, 2 * tail);
                }
                int tails = (int) n(ev, a, 2, row, column), type = (int) n(ev, a, 3, row, column);
                double t, df;
                double mx = sum(x) / x.length, my = sum(y2) / y2.length;
                // Type 1 tests the pairwise differences and needs equal counts. Type 2 pools the
                // variances. Any other type uses separate variances with the Welch–Satterthwaite
                // degrees of freedom.
                if (type == 1) {
                    if (x.length != y2.length)
                        return Err.NA;
                    double[] d = new double[x.length];
                    for (int k = 0; k < d.length; k++)
                        d[k] = x[k] - y2[k];
                    double vd = (Double) stat("VAR", d);
                    t = Math.abs(sum(d) / d.length) / Math.sqrt(vd / d.length);
                    df = d.length - 1;
                } else if (type == 2) {
                    double pooled = ((x.length - 1) * vx + (y2.length - 1) * vy) / (x.length + y2.length - 2);
                    t = Math.abs(mx - my) / Math.sqrt(pooled * (1.0 / x.length + 1.0 / y2.length));
                    df = x.length + y2.length - 2;
                } else {
                    double sx = vx / x.length, sy = vy / y2.length;
                    t = Math.abs(mx - my) / Math.sqrt(sx + sy);
                    df = (sx + sy) * (sx + sy) / (sx * sx / (x.length - 1) + sy * sy / (y2.length - 1));
                }
                // A tails value of 1 is one-tailed; anything else doubles the tail.
                return (tails == 1 ? 1 : 2) * tTail(t, df);
            }
            case "LINEST":
            case "TREND":
            case "LOGEST":
            case "GROWTH": {
                boolean log = name.equals("LOGEST") || name.equals("GROWTH");
                double[] ys = toArray(numbersOf(ev, new Object[]{a[0]}, row, column));
                double[] xs;
                if (a.length > 1 && a[1] != MISSING) {
                    xs = toArray(numbersOf(ev, new Object[]{a[1]}, row, column));
                } else {
                    // Without known x the positions 1, 2, … are used.
                    xs = new double[ys.length];
                    for (int k = 0; k < xs.length; k++)
                        xs[k] = k + 1;
                }
                if (xs.length != ys.length || xs.length < 1)
                    return Err.REF;
                double[] yy = ys.clone();
                // The exponential fits regress ln y, so every y must be positive.
                if (log)
                    for (int k = 0; k < yy.length; k++) {
                        if (yy[k] <= 0)
                            return Err.NUM;
                        yy[k] = Math.log(yy[k]);
                    }
                // The constant argument is the third for LINEST and LOGEST and the fourth for
                // TREND and GROWTH, after the new x values.
                int ci = name.equals("TREND") || name.equals("GROWTH") ? 3 : 2;
                boolean constant = a.length <= ci || a[ci] == MISSING || bool(s(ev, a, ci, row, column));
                double slope, intercept;
                if (constant) {
                    Object sl = regression("SLOPE", new double[][]{yy, xs});
                    if (sl instanceof Err)
                        return sl;
                    slope = (Double) sl;
                    intercept = sum(yy) / yy.length - slope * sum(xs) / xs.length;
                } else {
                    // Without a constant the line is forced through the origin, slope Σxy / Σx²;
                    // zero x values give slope 0.
                    double sxy = 0, sxx = 0;
                    for (int k = 0; k < xs.length; k++) {
                        sxy += xs[k] * yy[k];
                        sxx += xs[k] * xs[k];
                    }
                    slope = sxx == 0 ? 0 : sxy / sxx;
                    intercept = 0;
                }
                if (name.equals("LINEST"))
                    return new Object[][]{{slope, intercept}};
                // LOGEST gives m and b of y = b·m^x by exponentiating the fitted slope and
                // intercept.
                if (name.equals("LOGEST"))
                    return new Object[][]{{Math.exp(slope), Math.exp(intercept)}};
                // By operator precedence this reads new x values for TREND or GROWTH whenever a
                // third argument exists; an empty third argument is reset to the known x on the
                // next line.
                double[] at = a.length > 2 && name.equals("TREND") || name.equals("GROWTH") && a.length > 2
                        ? toArray(numbersOf(ev, new Object[]{a[2]}, row, column)) : xs;
                if (a.length > 2 && a[2] == MISSING)
                    at = xs;
                Object[][] out = new Object[at.length][1];
                for (int k = 0; k < at.length; k++) {
                    double v = intercept + slope * at[k];
                    out[k][0] = log ? Math.exp(v) : v;
                }
                return out;
            }
            case "VDB": {
                double cost = n(ev, a, 0, row, column), salvage = n(ev, a, 1, row, column), life = n(ev, a, 2, row, column);
                double start = n(ev, a, 3, row, column), end = n(ev, a, 4, row, column);
                double factor = a.length > 5 && a[5] != MISSING ? n(ev, a, 5, row, column) : 2;
                boolean noSwitch = a.length > 6 && a[6] != MISSING && bool(s(ev, a, 6, row, column));
                if (life <= 0 || start < 0 || end < start || end > life)
                    return Err.NUM;
                double value = cost, total = 0;
                // Walks each whole period up to end. A period's depreciation is the larger of
                // declining balance and straight line over the remaining life, unless switching is
                // turned off, and is capped at value minus salvage.
                for (int p = 0; p < Math.ceil(end); p++) {
                    double ddb = Math.min(value * factor / life, Math.max(value - salvage, 0));
                    double sl = (value - salvage) / (life - p);
                    double dep = !noSwitch && sl > ddb ? sl : ddb;
                    dep = Math.max(0, Math.min(dep, value - salvage));
                    // Only the part of the period inside [start, end] counts, so start 0.5 and end
                    // 1 take half of the first period.
                    double from = Math.max(start, p), to = Math.min(end, p + 1);
                    if (to > from)
                        total += dep * (to - from);
                    value -= dep;
                }
                return total;
            }
            default:
                // Names this switch does not know are left to AnalysisFunctions.call.
                return AnalysisFunctions.call(ev, name, a, row, column);
        }
    }

    /** The x where the increasing function reaches p, by halving [lo, hi]. */
    private static double inverse(double p, double lo, double hi, java.util.function.DoubleUnaryOperator cdf) {
        // 200 halvings shrink the interval far below double precision. The function must increase,
        // and a p above its value at hi converges to hi.
        for (int k = 0; k < 200; k++) {
            double mid = (lo + hi) / 2;
            if (cdf.applyAsDouble(mid) < p)
                lo = mid;
            else
                hi = mid;
        }
        return (lo + hi) / 2;
    }

    /** The regularized lower incomplete gamma function P(a, x). */
    static double gammaP(double a, double x) {
        if (x <= 0)
            return 0;
        // Below a + 1 the series for P converges quickly; otherwise the continued fraction for the
        // upper part is used and subtracted from 1.
        if (x < a + 1) {
            double sum = 1 / a, term = sum;
            for (int n = 1; n < 500; n++) {
                term *= x / (a + n);
                sum += term;
                if (Math.abs(term) < Math.abs(sum) * 1e-15)
                    break;
            }
            // The series sum times e^(-x)·x^a / Γ(a), formed through logs.
            return sum * Math.exp(-x + a * Math.log(x) - gammaLn(a));
        }
        // continued fraction for the upper part
        double b = x + 1 - a, c = 1e300, d = 1 / b, h = d;
        for (int i = 1; i < 500; i++) {
            double an = -i * (i - a);
            b += 2;
            d = an * d + b;
            if (Math.abs(d) < 1e-300)
                d = 1e-300;
            c = b + an / c;
            if (Math.abs(c) < 1e-300)
                c = 1e-300;
            d = 1 / d;
            double del = d * c;
            h *= del;
            if (Math.abs(del - 1) < 1e-15)
                break;
        }
        return 1 - Math.exp(-x + a * Math.log(x) - gammaLn(a)) * h;
    }

    /** The regularized incomplete beta function I_x(a, b). */
    static double betaI(double a, double b, double x) {
        if (x <= 0)
            return 0;
        if (x >= 1)
            return 1;
        // The common factor Γ(a+b)/(Γ(a)Γ(b))·x^a·(1-x)^b, formed through logs.
        double front = Math.exp(gammaLn(a + b) - gammaLn(a) - gammaLn(b) + a * Math.log(x) + b * Math.log(1 - x));
        // The continued fraction converges well below (a+1)/(a+b+2). Above it, the symmetry
        // I_x(a,b) = 1 - I_(1-x)(b,a) is used instead.
        if (x < (a + 1) / (a + b + 2))
            return front * betaFraction(a, b, x) / a;
        return 1 - front * betaFraction(b, a, 1 - x) / b;
    }

    private static double betaFraction(double a, double b, double x) {
        // Lentz's method again, with the same 1e-300 floors. Each loop pass takes the even term
        // and then the odd term of the fraction.
        double c = 1, d = 1 - (a + b) * x / (a + 1);
        if (Math.abs(d) < 1e-300)
            d = 1e-300;
        d = 1 / d;
        double h = d;
        for (int m = 1; m < 500; m++) {
            int m2 = 2 * m;
            double aa = m * (b - m) * x / ((a + m2 - 1) * (a + m2));
            d = 1 + aa * d;
            if (Math.abs(d) < 1e-300)
                d = 1e-300;
            c = 1 + aa / c;
            if (Math.abs(c) < 1e-300)
                c = 1e-300;
            d = 1 / d;
            h *= d * c;
            aa = -(a + m) * (a + b + m) * x / ((a + m2) * (a + m2 + 1));
            d = 1 + aa * d;
            if (Math.abs(d) < 1e-300)
                d = 1e-300;
            c = 1 + aa / c;
            if (Math.abs(c) < 1e-300)
                c = 1e-300;
            d = 1 / d;
            double del = d * c;
            h *= del;
            if (Math.abs(del - 1) < 1e-15)
                break;
        }
        return h;
    }

    /** The upper tail of Student's t distribution: P(T > t). */
    private static double tTail(double t, double df) {
        // Uses t² only, so t must not be negative; t = 0 gives half of I_1 = 1, so 0.5.
        return 0.5 * betaI(df / 2, 0.5, df / (df + t * t));
    }

    /** The upper tail of the F distribution: P(F > x). */
    private static double fTail(double x, double d1, double d2) {
        // The F upper tail written as an incomplete beta of d2/(d2 + d1·x).
        return betaI(d2 / 2, d1 / 2, d2 / (d2 + d1 * x));
    }

    // ---- argument helpers

    /** The single value of argument k (MISSING as null). */
    private static Object s(Evaluator ev, Object[] a, int k, int row, int column) {
        // An index past the end gives null, so a missing trailing argument reads as blank.
        if (k >= a.length)
            return null;
        return ev.single(a[k], row, column);
    }

    /** Argument k as a number. */
    private static double n(Evaluator ev, Object[] a, int k, int row, int column) {
        Object v = s(ev, a, k, row, column);
        return number(v);
    }

    /** Argument k as it is, MISSING as the default. */
    private static Object arg(Object[] a, int k, boolean defaultValue) {
        Object v = a[k];
        // MISSING becomes 0; any other argument, area or array included, is returned unreduced.
        return v == MISSING ? (Object) 0.0 : v;
    }

    private static Area area(Object[] a, int k) {
        // An error argument is rethrown as that error; anything else that is not an area is the
        // value error.
        if (k < a.length && a[k] instanceof Area)
            return (Area) a[k];
        if (k < a.length && a[k] instanceof Err)
            throw new Fail((Err) a[k]);
        throw new Fail(Err.VALUE);
    }

    private static Area resize(Area target, Area like) {
        // Keeps the target's top-left corner and takes the other area's size: a two-cell target
        // beside a five-row area becomes five rows tall.
        return new Area(target.sheet, target.firstRow, target.firstRow + like.rows() - 1, target.firstColumn, target.firstColumn + like.columns() - 1);
    }

    /**
     * The numbers among the arguments: numbers in cells and arrays (text, truth values and blanks
     * skipped); direct arguments count when they can be read as numbers; errors are thrown.
     */
    private static List<Object> numbersOf(Evaluator ev, Object[] a, int row, int column) {
        List<Object> out = new ArrayList<>();
        for (Object arg : a) {
            if (arg == MISSING)
                continue;
            // Areas and arrays are flattened by spread. Only their numbers are kept, but any error
            // among them is thrown.
            if (arg instanceof Area || arg instanceof Object[][]) {
                List<Object> values = new ArrayList<>();
                ev.spread(arg, values, row, column);
                for (Object v : values) {
                    if (v instanceof Err)
                        throw new Fail((Err) v);
                    if (v instanceof Double)
                        out.add(v);
                }
            } else {
                if (arg instanceof Err)
                    throw new Fail((Err) arg);
                // A direct argument is turned into a number by number(), so direct text or truth
                // values are read as numbers too.
                out.add(number(arg));
            }
        }
        return out;
    }

    /** The values for the A functions: text 0, truth values 1 or 0. */
    private static double[] numbersA(Evaluator ev, Object[] a, int row, int column) {
        List<Object> values = ev.values(a, row, column);
        List<Double> out = new ArrayList<>();
        for (Object v : values) {
            // Blank cells are left out entirely rather than counted as 0.
            if (v == null)
                continue;
            if (v instanceof Err)
                throw new Fail((Err) v);
            out.add(v instanceof Double ? (Double) v : v instanceof Boolean ? ((Boolean) v ? 1.0 : 0.0) : 0.0);
        }
        double[] x = new double[out.size()];
        for (int k = 0; k < x.length; k++)
            x[k] = out.get(k);
        return x;
    }

    private static int countNumbers(Evaluator ev, Object[] a, int row, int column) {
        int count = 0;
        for (Object arg : a) {
            // Inside areas and arrays only numbers count; errors there are neither counted nor
            // thrown.
            if (arg instanceof Area || arg instanceof Object[][]) {
                List<Object> values = new ArrayList<>();
                ev.spread(arg, values, row, column);
                for (Object v : values)
                    if (v instanceof Double)
                        count++;
            } else if (arg instanceof Double || arg instanceof Boolean || arg instanceof String && Evaluator.parse((String) arg) != null) {
                count++;
            }
        }
        return count;
    }

    private static double[] toArray(List<Object> values) {
        double[] x = new double[values.size()];
        for (int k = 0; k < x.length; k++)
            x[k] = (Double) values.get(k);
        return x;
    }

    private static double sum(List<Object> values) {
        double s = 0;
        for (Object v : values)
            s += (Double) v;
        return s;
    }

    private static double sum(double[] x) {
        double s = 0;
        for (double d : x)
            s += d;
        return s;
    }

    /** Pairs of numbers from two equally sized arguments (pairs with a non-number left out). */
    private static double[][] pairs(Evaluator ev, Object x, Object y, int row, int column) {
        List<Object> xs = new ArrayList<>(), ys = new ArrayList<>();
        // Both arguments are flattened and must give the same number of values, else NA.
        ev.spread(x, xs, row, column);
        ev.spread(y, ys, row, column);
        if (xs.size() != ys.size())
            throw new Fail(Err.NA);
        List<double[]> list = new ArrayList<>();
        for (int k = 0; k < xs.size(); k++) {
            // An error in either argument is thrown, even at a position whose pair would have been
            // dropped.
            if (xs.get(k) instanceof Err)
                throw new Fail((Err) xs.get(k));
            if (ys.get(k) instanceof Err)
                throw new Fail((Err) ys.get(k));
            if (xs.get(k) instanceof Double && ys.get(k) instanceof Double)
                list.add(new double[]{(Double) xs.get(k), (Double) ys.get(k)});
        }
        double[][] out = new double[2][list.size()];
        for (int k = 0; k < list.size(); k++) {
            out[0][k] = list.get(k)[0];
            out[1][k] = list.get(k)[1];
        }
        return out;
    }

    private static double[][] matrix(Evaluator ev, Object arg, int row, int column) {
        Object[][] g = ev.grid(arg, row, column);
        double[][] m = new double[g.length][g[0].length];
        for (int r = 0; r < g.length; r++)
            for (int c = 0; c < g[0].length; c++) {
                // Every cell must be a number; otherwise the value error.
                if (!(g[r][c] instanceof Double))
                    throw new Fail(Err.VALUE);
                m[r][c] = (Double) g[r][c];
            }
        return m;
    }

    // ---- statistics

    private static Object stat(String name, double[] x) {
        int n = x.length;
        switch (name) {
            case "AVERAGE":
                return n == 0 ? Err.DIV0 : (Object) (sum(x) / n);
            case "MIN": {
                // Starting at ±MAX_VALUE lets any number replace the start, while an empty list
                // yields 0.
                double m = n == 0 ? 0 : Double.MAX_VALUE;
                for (double d : x)
                    m = Math.min(m, d);
                return m;
            }
            case "MAX": {
                double m = n == 0 ? 0 : -Double.MAX_VALUE;
                for (double d : x)
                    m = Math.max(m, d);
                return m;
            }
            case "MEDIAN": {
                if (n == 0)
                    return Err.NUM;
                double[] s = x.clone();
                Arrays.sort(s);
                // An even count averages the two middle values.
                return n % 2 == 1 ? s[n / 2] : (s[n / 2 - 1] + s[n / 2]) / 2;
            }
            case "MODE": {
                double[] s = x.clone();
                Arrays.sort(s);
                double best = 0;
                int bestCount = 1;
                // Scans runs of equal values in sorted order and keeps the first longest one, so
                // among tied counts the smallest value wins: {3, 1, 3, 1, 2} gives 1. With no
                // repeats the answer is NA.
                for (int k = 0; k < n; ) {
                    int j = k;
                    while (j < n && s[j] == s[k])
                        j++;
                    if (j - k > bestCount) {
                        bestCount = j - k;
                        best = s[k];
                    }
                    k = j;
                }
                return bestCount > 1 ? (Object) best : Err.NA;
            }
            case "STDEV":
            case "VAR":
            case "STDEVP":
            case "VARP": {
                boolean population = name.endsWith("P");
                // The sample forms need two values and divide by n - 1; the population forms need
                // one and divide by n.
                if (n < (population ? 1 : 2))
                    return Err.DIV0;
                double mean = sum(x) / n, ss = 0;
                for (double d : x)
                    ss += (d - mean) * (d - mean);
                double var = ss / (population ? n : n - 1);
                return name.startsWith("STDEV") ? Math.sqrt(var) : var;
            }
            case "AVEDEV":
            case "DEVSQ": {
                if (n == 0)
                    return Err.NUM;
                double mean = sum(x) / n, acc = 0;
                for (double d : x)
                    acc += name.equals("AVEDEV") ? Math.abs(d - mean) : (d - mean) * (d - mean);
                // AVEDEV is the mean absolute deviation, and DEVSQ the plain sum of squared
                // deviations.
                return name.equals("AVEDEV") ? acc / n : acc;
            }
            case "GEOMEAN": {
                double logs = 0;
                // Sums logs instead of multiplying, so a long product does not overflow; a
                // non-positive value is NUM.
                for (double d : x) {
                    if (d <= 0)
                        return Err.NUM;
                    logs += Math.log(d);
                }
                return n == 0 ? Err.NUM : (Object) Math.exp(logs / n);
            }
            case "HARMEAN": {
                double inv = 0;
                for (double d : x) {
                    if (d <= 0)
                        return Err.NUM;
                    inv += 1 / d;
                }
                return n == 0 ? Err.NUM : (Object) (n / inv);
            }
            case "KURT":
            case "SKEW": {
                boolean kurt = name.equals("KURT");
                if (n < (kurt ? 4 : 3))
                    return Err.DIV0;
                double mean = sum(x) / n, ss = 0;
                for (double d : x)
                    ss += (d - mean) * (d - mean);
                // Standardises with the sample deviation, and equal values give DIV0.
                double sd = Math.sqrt(ss / (n - 1));
                if (sd == 0)
                    return Err.DIV0;
                double acc = 0;
                for (double d : x)
                    acc += Math.pow((d - mean) / sd, kurt ? 4 : 3);
                // Skewness with the n/((n-1)(n-2)) correction; kurtosis below uses the matching
                // small-sample factor and subtracts the bias term.
                if (!kurt)
                    return (double) n / ((n - 1) * (n - 2)) * acc;
                return (double) n * (n + 1) / ((n - 1) * (n - 2) * (double) (n - 3)) * acc - 3.0 * (n - 1) * (n - 1) / ((n - 2) * (double) (n - 3));
            }
            default:
                return Err.NAME;
        }
    }

    private static Object regression(String name, double[][] p) {
        int n = p[0].length;
        if (n == 0)
            return Err.DIV0;
        double mx = sum(p[0]) / n, my = sum(p[1]) / n;
        double sxy = 0, sxx = 0, syy = 0;
        for (int k = 0; k < n; k++) {
            sxy += (p[0][k] - mx) * (p[1][k] - my);
            sxx += (p[0][k] - mx) * (p[0][k] - mx);
            syy += (p[1][k] - my) * (p[1][k] - my);
        }
        // CORREL(x, y) etc. take (known y, known x) for SLOPE, INTERCEPT, STEYX, RSQ: x is the second
        switch (name) {
            // sxx is the spread of the first argument and syy that of the second. With known y {2,
            // 4, 6} and known x {1, 2, 3}: sxy = 4, syy = 2, so the slope is 2 and the intercept 4
            // - 2·2 = 0.
            case "COVAR":
                // Population covariance, divided by n.
                return sxy / n;
            case "CORREL":
            case "PEARSON":
                return sxx == 0 || syy == 0 ? Err.DIV0 : (Object) (sxy / Math.sqrt(sxx * syy));
            case "RSQ":
                return sxx == 0 || syy == 0 ? Err.DIV0 : (Object) (sxy * sxy / (sxx * syy));
            case "SLOPE":
                return syy == 0 ? Err.DIV0 : (Object) (sxy / syy);
            case "INTERCEPT":
                return syy == 0 ? Err.DIV0 : (Object) (mx - sxy / syy * my);
            case "STEYX":
                // The residual spread of y about the line, over n - 2 degrees of freedom, so three
                // points are needed.
                return n < 3 || syy == 0 ? Err.DIV0 : (Object) Math.sqrt((sxx - sxy * sxy / syy) / (n - 2));
            default:
                return Err.NAME;
        }
    }

    static double normCdf(double z) {
        // The standard normal cumulative value through erf of z/√2.
        return 0.5 * (1 + erf(z / Math.sqrt(2)));
    }

    static double erf(double x) {
        // A fitted approximation of the complementary error function, t·exp(polynomial in t). The
        // sign is mirrored for negative x.
        double t = 1 / (1 + 0.5 * Math.abs(x));
        double y = 1 - t * Math.exp(-x * x - 1.26551223 + t * (1.00002368 + t * (0.37409196 + t * (0.09678418
                + t * (-0.18628806 + t * (0.27886807 + t * (-1.13520398 + t * (1.48851587 + t * (-0.82215223 + t * 0.17087277)))))))));
        return x >= 0 ? y : -y;
    }

    /** The inverse of the standard normal distribution (rational approximation, refined by Newton steps). */
    static double normInv(double p) {
        double q = p < 0.5 ? p : 1 - p;
        // The rational start works on the smaller tail q, in terms of t = √(-2 ln q), and the sign
        // is flipped for p below 0.5.
        double t = Math.sqrt(-2 * Math.log(q));
        double x = t - (2.515517 + 0.802853 * t + 0.010328 * t * t) / (1 + 1.432788 * t + 0.189269 * t * t + 0.001308 * t * t * t);
        if (p < 0.5)
            x = -x;
        // Three Newton steps use the normal density as the derivative of normCdf.
        for (int k = 0; k < 3; k++) {
            double e = normCdf(x) - p;
            x -= e / (Math.exp(-x * x / 2) / Math.sqrt(2 * Math.PI));
        }
        return x;
    }

    static double gammaLn(double x) {
        double[] c = {76.18009172947146, -86.50532032941677, 24.01409824083091, -1.231739572450155, 0.1208650973866179e-2, -0.5395239384953e-5};
        // A six-term series approximation of ln Γ; x must be positive.
        double y = x, tmp = x + 5.5;
        tmp -= (x + 0.5) * Math.log(tmp);
        double ser = 1.000000000190015;
        for (double d : c)
            ser += d / ++y;
        return -tmp + Math.log(2.5066282746310005 * ser / x);
    }

    private static double combin(double n, double k) {
        double r = 1;
        // Each step's product is the binomial coefficient C(n-k+i, i), a whole number, and
        // rounding removes the float error: combin(5, 2) goes 4, then 4·5/2 = 10.
        for (int i = 1; i <= k; i++)
            r = r * (n - k + i) / i;
        return Math.round(r);
    }

    private static long gcd(long a, long b) {
        // Euclid's remainder loop; gcd(0, x) gives x, which lets GCD start from 0.
        while (b != 0) {
            long t = a % b;
            a = b;
            b = t;
        }
        return a;
    }

    private static double determinant(double[][] m) {
        int n = m.length;
        // The rows are copied so elimination does not change the caller's matrix.
        double[][] a = new double[n][];
        for (int k = 0; k < n; k++)
            a[k] = m[k].clone();
        double det = 1;
        for (int c = 0; c < n; c++) {
            // Partial pivoting picks the largest entry in the column. A zero pivot means a
            // determinant of 0, and each row swap flips the sign.
            int pivot = c;
            for (int r = c + 1; r < n; r++)
                if (Math.abs(a[r][c]) > Math.abs(a[pivot][c]))
                    pivot = r;
            if (a[pivot][c] == 0)
                return 0;
            if (pivot != c) {
                double[] t = a[pivot]; a[pivot] = a[c]; a[c] = t;
                det = -det;
            }
            // The determinant is the product of the pivots after elimination below each one.
            det *= a[c][c];
            for (int r = c + 1; r < n; r++) {
                double f = a[r][c] / a[c][c];
                for (int k = c; k < n; k++)
                    a[r][k] -= f * a[c][k];
            }
        }
        return det;
    }

    private static double[][] inverse(double[][] m) {
        int n = m.length;
        // Gauss–Jordan on the matrix joined with the identity; when the left half becomes the
        // identity, the right half is the inverse.
        double[][] a = new double[n][2 * n];
        for (int r = 0; r < n; r++) {
            System.arraycopy(m[r], 0, a[r], 0, n);
            a[r][n + r] = 1;
        }
        for (int c = 0; c < n; c++) {
            int pivot = c;
            for (int r = c + 1; r < n; r++)
                if (Math.abs(a[r][c]) > Math.abs(a[pivot][c]))
                    pivot = r;
            // A pivot under 1e-15 is treated as singular and null is returned.
            if (Math.abs(a[pivot][c]) < 1e-15)
                return null;
            double[] t = a[pivot]; a[pivot] = a[c]; a[c] = t;
            double p = a[c][c];
            for (int k = 0; k < 2 * n; k++)
                a[c][k] /= p;
            for (int r = 0; r < n; r++) {
                if (r == c)
                    continue;
                double f = a[r][c];
                for (int k = 0; k < 2 * n; k++)
                    a[r][k] -= f * a[c][k];
            }
        }
        double[][] inv = new double[n][n];
        for (int r = 0; r < n; r++)
            System.arraycopy(a[r], n, inv[r], 0, n);
        return inv;
    }

    /** Rounds to digits places: mode 0 half away from zero, 1 away from zero, -1 toward zero. */
    static double round(double v, int digits, int mode) {
        // Double.toString gives the shortest decimal that reads back as v, so 2.675 rounds as the
        // decimal 2.675 to 2.68 rather than as its binary value just below.
        java.math.BigDecimal d = new java.math.BigDecimal(Double.toString(v));
        // HALF_UP rounds half away from zero, UP away from zero, and DOWN toward zero; negative
        // digits round left of the point.
        java.math.RoundingMode rm = mode == 0 ? java.math.RoundingMode.HALF_UP : mode > 0 ? java.math.RoundingMode.UP : java.math.RoundingMode.DOWN;
        return d.setScale(digits, rm).doubleValue();
    }

    private static String roman(int v) {
        if (v < 0 || v > 3999)
            throw new Fail(Err.VALUE);
        int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] letters = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        StringBuilder s = new StringBuilder();
        // Greedy from the largest value, with the subtractive pairs in the table: 1994 gives M,
        // CM, XC, IV. Zero gives empty text.
        for (int k = 0; k < values.length; k++)
            while (v >= values[k]) {
                s.append(letters[k]);
                v -= values[k];
            }
        return s.toString();
    }

    private static long fromBase(String s, int radix) {
        String t = s.trim();
        if (t.isEmpty() || t.length() > 10)
            throw new Fail(Err.NUM);
        long v;
        try {
            v = Long.parseLong(t, radix);
        } catch (NumberFormatException e) {
            throw new Fail(Err.NUM);
        }
        // A 10-digit value in the upper half of the range is negative in 10-digit two's
        // complement: hex "FFFFFFFFFF" becomes 16¹⁰ - 1 - 16¹⁰ = -1.
        long full = (long) Math.pow(radix, 10);
        if (t.length() == 10 && v >= full / 2)
            v -= full;
        return v;
    }

    private static String toBase(long v, int radix, int places) {
        long full = (long) Math.pow(radix, 10);
        // A negative value becomes its 10-digit complement, so -1 in binary is ten 1s.
        String s = Long.toString(v < 0 ? v + full : v, radix).toUpperCase(Locale.ROOT);
        // Padding applies only to non-negative values, and a result longer than places is NUM.
        if (v >= 0 && places > 0) {
            if (s.length() > places)
                throw new Fail(Err.NUM);
            while (s.length() < places)
                s = "0" + s;
        }
        return s;
    }

    private static String wildcard(String pattern) {
        StringBuilder re = new StringBuilder();
        for (int k = 0; k < pattern.length(); k++) {
            char c = pattern.charAt(k);
            // ~ makes the next character literal. A ~ at the very end is kept as a literal tilde
            // by the last branch.
            if (c == '~' && k + 1 < pattern.length()) {
                re.append(Pattern.quote(String.valueOf(pattern.charAt(++k))));
            } else if (c == '*') {
                re.append(".*");
            } else if (c == '?') {
                re.append('.');
            } else {
                // Every other character is quoted, so regular-expression symbols in the text match
                // themselves.
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return re.toString();
    }

    /** The position of a value in a list: type 0 the first equal (wildcards in text), 1 the last not greater (sorted), -1 the last not less. */
    private static int match(Object v, List<Object> list, int type) {
        if (v instanceof Err)
            throw new Fail((Err) v);
        // Exact matching: text compiles to a case-insensitive wildcard that must match the whole
        // entry. Other values are compared by Evaluator.compare with non-blank non-text entries
        // only.
        if (type == 0) {
            Pattern p = v instanceof String ? Pattern.compile(wildcard((String) v), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE) : null;
            for (int k = 0; k < list.size(); k++) {
                Object x = list.get(k);
                if (p != null ? x instanceof String && p.matcher((String) x).matches() : x != null && !(x instanceof String) && Evaluator.compare(v, x) == 0)
                    return k;
            }
            return -1;
        }
        int found = -1;
        for (int k = 0; k < list.size(); k++) {
            Object x = list.get(k);
            // Blanks, errors and entries of the other kind (text against non-text) are skipped.
            if (x == null || x instanceof Err || (x instanceof String) != (v instanceof String))
                continue;
            int c = Evaluator.compare(x, v);
            // Type 1 keeps the last value not greater and stops at the first greater one, assuming
            // an ascending list: {1, 3, 5} with 4 gives index 1. Type -1 never stops and keeps the
            // last value not less.
            if (type > 0 ? c <= 0 : c >= 0)
                found = k;
            else if (type > 0)
                break;
        }
        return found;
    }

    /** A criterion of COUNTIF and the like: "=x", "<>x", "<x", ">=x", ... or a value (wildcards in text). */
    static final class Criterion {
        private final int op; // 0 =, 1 <>, 2 <, 3 <=, 4 >, 5 >=
        private final Object value;
        private final Pattern pattern;

        Criterion(Object criterion) {
            int o = 0;
            Object v = criterion;
            if (criterion instanceof String) {
                String s = (String) criterion;
                // Two-character operators are tried first, so "<=5" is not read as "<" followed by
                // "=5".
                String[] ops = {"<>", "<=", ">=", "=", "<", ">"};
                int[] codes = {1, 3, 5, 0, 2, 4};
                for (int k = 0; k < ops.length; k++) {
                    if (s.startsWith(ops[k])) {
                        o = codes[k];
                        s = s.substring(ops[k].length());
                        break;
                    }
                }
                // What follows the operator becomes a number when it parses, a truth value for
                // TRUE or FALSE in any case, and text otherwise. A non-text criterion is kept as
                // given with operator =.
                Double number = Evaluator.parse(s);
                if (number != null)
                    v = number;
                else if (s.equalsIgnoreCase("TRUE") || s.equalsIgnoreCase("FALSE"))
                    v = Boolean.valueOf(s);
                else
                    v = s;
            }
            op = o;
            value = v;
            // Only text with = or <> needs a wildcard pattern; other comparisons use
            // Evaluator.compare.
            pattern = value instanceof String && (op == 0 || op == 1) ? Pattern.compile(wildcard((String) value), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE) : null;
        }

        boolean matches(Object x) {
            if (pattern != null) {
                // Empty text after = matches only blank or empty cells, and after <> matches every
                // non-blank cell.
                if (((String) value).isEmpty())
                    return (x == null || "".equals(x)) == (op == 0);
                boolean m = x instanceof String && pattern.matcher((String) x).matches();
                return op == 0 ? m : !m;
            }
            // A blank cell matches only <>, and an error cell matches nothing.
            if (x == null)
                return op == 1;
            if (x instanceof Err || value == null)
                return false;
            // A text cell against a non-text value, or a truth value against a non-truth value, is
            // simply unequal, so only <> accepts it.
            if ((x instanceof String) != (value instanceof String) || (x instanceof Boolean) != (value instanceof Boolean))
                return op == 1;
            int c = Evaluator.compare(x, value);
            switch (op) {
                case 0: return c == 0;
                case 1: return c != 0;
                case 2: return c < 0;
                case 3: return c <= 0;
                case 4: return c > 0;
                default: return c >= 0;
            }
        }
    }

    /** The database functions: the rows of the database (first row the headings) that the criteria range allows. */
    private static Object database(Evaluator ev, String name, Object[] a, int row, int column) {
        Object[][] db = ev.grid(a[0], row, column);
        Object[][] criteria = ev.grid(a[2], row, column);
        int field = -1;
        Object f = s(ev, a, 1, row, column);
        // The field is a 1-based column number or a heading matched without regard to case; with
        // repeated headings the last one wins, since the loop does not stop.
        if (f instanceof Double) {
            field = (int) (double) (Double) f - 1;
        } else if (f instanceof String) {
            for (int c = 0; c < db[0].length; c++)
                if (f.toString().equalsIgnoreCase(String.valueOf(db[0][c])))
                    field = c;
        }
        // A bad field is the value error, except for DCOUNT and DCOUNTA with no field argument,
        // which then count rows.
        if (field < 0 || field >= db[0].length) {
            if (!name.equals("DCOUNTA") && !name.equals("DCOUNT") || f != null)
                return Err.VALUE;
        }
        List<Object> picked = new ArrayList<>();
        for (int r = 1; r < db.length; r++) {
            boolean anyRow = false;
            // Criteria rows are alternatives and the loop stops at the first row that holds.
            // Within a row every non-blank cell must hold for its column, and a heading absent
            // from the database fails it.
            for (int cr = 1; cr < criteria.length && !anyRow; cr++) {
                boolean all = true;
                for (int cc = 0; cc < criteria[0].length && all; cc++) {
                    Object heading = criteria[0][cc];
                    Object crit = criteria[cr][cc];
                    if (crit == null || heading == null)
                        continue;
                    int col = -1;
                    for (int c = 0; c < db[0].length; c++)
                        if (String.valueOf(heading).equalsIgnoreCase(String.valueOf(db[0][c])))
                            col = c;
                    all = col >= 0 && new Criterion(crit).matches(db[r][col]);
                }
                anyRow = all;
            }
            // A criteria range of headings only selects every record. A criteria row whose cells
            // are all blank also selects every record, because all stays true.
            if (criteria.length < 2)
                anyRow = true;
            if (anyRow)
                picked.add(field >= 0 ? db[r][field] : Boolean.TRUE);
        }
        List<Object> numbers = new ArrayList<>();
        for (Object v : picked)
            if (v instanceof Double)
                numbers.add(v);
        switch (name) {
            case "DCOUNT":
                return (double) numbers.size();
            case "DCOUNTA": {
                int count = 0;
                for (Object v : picked)
                    if (v != null)
                        count++;
                return (double) count;
            }
            case "DGET":
                // Exactly one selected record gives its value, none the value error, several NUM.
                return picked.size() == 1 ? picked.get(0) : picked.isEmpty() ? Err.VALUE : Err.NUM;
            case "DSUM":
                return sum(numbers);
            case "DPRODUCT": {
                double p = 1;
                for (Object v : numbers)
                    p *= (Double) v;
                return p;
            }
            default:
                // The leading D is dropped to reuse stat: "DSTDEVP" becomes "STDEVP".
                return stat(name.substring(1), toArray(numbers));
        }
    }

    private static Object cell(Evaluator ev, Object[] a, int row, int column) {
        String type = text(ev.single(a[0], row, column)).toLowerCase(Locale.ROOT);
        Area ref = a.length > 1 && a[1] instanceof Area ? (Area) a[1] : null;
        // Without a reference the formula's own cell is described.
        int r = ref != null ? ref.firstRow : row, c = ref != null ? ref.firstColumn : column;
        HSSFSheet sheet = ref != null ? ref.sheet : ev.current != null ? ev.current.p() : null;
        switch (type) {
            case "row":
                return (double) (r + 1);
            case "col":
                return (double) (c + 1);
            case "address":
                return org.apache.poi.hssf.b.CellRangeAddressBase.cellName(r, c, true);
            case "contents":
                return sheet == null ? null : ev.value(sheet, r, c);
            case "type": {
                Object v = sheet == null ? null : ev.value(sheet, r, c);
                // A blank cell is "b", text "l", and anything else "v".
                return v == null ? "b" : v instanceof String ? "l" : "v";
            }
            case "width":
                return sheet == null ? Err.VALUE : (Object) (double) Math.round(sheet.j(c) / 256.0);
            default:
                return Err.VALUE;
        }
    }

    // ---- financial helpers

    private static double fv(double rate, double nper, double pmt, double pv, int type) {
        if (rate == 0)
            return -(pv + pmt * nper);
        double f = Math.pow(1 + rate, nper);
        // type 1 multiplies each payment by (1 + rate) because it earns one extra period: rate
        // 0.1, 2 periods, pv -100 gives -(-100·1.21) = 121.
        return -(pv * f + pmt * (1 + rate * type) * (f - 1) / rate);
    }

    private static double pv(double rate, double nper, double pmt, double fv, int type) {
        if (rate == 0)
            return -(fv + pmt * nper);
        double f = Math.pow(1 + rate, nper);
        // The future-value relation solved for the present value.
        return -(fv + pmt * (1 + rate * type) * (f - 1) / rate) / f;
    }

    private static double pmt(double rate, double nper, double pv, double fv, int type) {
        if (rate == 0)
            return -(pv + fv) / nper;
        double f = Math.pow(1 + rate, nper);
        return -(pv * f + fv) * rate / ((1 + rate * type) * (f - 1));
    }

    private static Object nper(double rate, double pmt, double pv, double fv, int type) {
        if (rate == 0)
            return pmt == 0 ? (Object) Err.DIV0 : -(pv + fv) / pmt;
        double x = pmt * (1 + rate * type) / rate;
        // The future-value relation solved for the number of periods: rate 0.1, pmt 0, pv -100, fv
        // 121 give v = 1.21 and ln 1.21 / ln 1.1 = 2. A non-positive ratio has no logarithm and is
        // NUM.
        double v = (x - fv) / (x + pv);
        if (v <= 0)
            return Err.NUM;
        return Math.log(v) / Math.log(1 + rate);
    }

    private static double ipmt(double rate, double per, double nper, double pv, double fv, int type) {
        double pmt = pmt(rate, nper, pv, fv, type);
        double interest;
        // Interest is the rate times the balance before the period. In period 1 that is -pv, or
        // nothing when payments come at the start.
        if (per == 1)
            interest = type == 1 ? 0 : -pv;
        else
            interest = type == 1 ? fv(rate, per - 2, pmt, pv, 1) - pmt : fv(rate, per - 1, pmt, pv, 0);
        return interest * rate;
    }

    private static Object irr(double[] flows, double[] dates, double guess) {
        double r = guess;
        for (int k = 0; k < 100; k++) {
            double f = 0, df = 0;
            // Without dates, t is the period index; with dates, years since the first date,
            // counted in 365-day units.
            for (int i = 0; i < flows.length; i++) {
                double t = dates == null ? i : (dates[i] - dates[0]) / 365;
                f += flows[i] / Math.pow(1 + r, t);
                df += -t * flows[i] / Math.pow(1 + r, t + 1);
            }
            if (df == 0)
                return Err.NUM;
            // Newton on the net present value with its exact derivative: flows {-100, 110}
            // converge to 0.1. A flat derivative or 100 steps without a change under 1e-10 give
            // NUM.
            double next = r - f / df;
            if (Math.abs(next - r) < 1e-10)
                return next;
            r = next;
        }
        return Err.NUM;
    }

    // ---- dates (serial numbers from 1900-01-00, with Excel's 1900-02-29)

    static double serial(int year, int month, int day) {
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        cal.clear();
        // Starts from the first day of the year and adds months and days, so out-of-range values
        // roll over: month 0 is the last month of the year before, and day 0 the last day of the
        // month before.
        cal.set(year, 0, 1);
        cal.add(Calendar.MONTH, month - 1);
        cal.add(Calendar.DAY_OF_MONTH, day - 1);
        return serial(cal);
    }

    static double serial(Calendar cal) {
        Calendar base = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        base.clear();
        // The base is the last day of 1899, so the first day of 1900 is serial 1.
        base.set(1899, 11, 31);
        double days = (cal.getTimeInMillis() - base.getTimeInMillis()) / (double) MS_PER_DAY;
        // From day 60 on one day is added, leaving 60 for the 29 February 1900 that the
        // spreadsheet counts but the calendar does not have.
        if (days >= 60)
            days += 1;
        return days;
    }

    static Calendar calendar(double serial) {
        if (serial < 0)
            throw new Fail(Err.NUM);
        double whole = Math.floor(serial);
        // The inverse of serial, time of day dropped. Serial 60, the leap day missing from the
        // calendar, lands on the same day as 61, the first of March.
        if (whole >= 61)
            whole -= 1;
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.set(1899, 11, 31);
        cal.add(Calendar.DAY_OF_MONTH, (int) whole);
        return cal;
    }

    private static boolean lastOfFebruary(Calendar c) {
        // True only on the last day of February, whether that is the 28th or the 29th.
        return c.get(Calendar.MONTH) == Calendar.FEBRUARY && c.get(Calendar.DAY_OF_MONTH) == c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private static boolean workday(double serial) {
        int dow = calendar(serial).get(Calendar.DAY_OF_WEEK);
        // Only Saturday and Sunday are non-working; holidays are checked by the callers.
        return dow != Calendar.SATURDAY && dow != Calendar.SUNDAY;
    }

    private static double now() {
        Calendar local = Calendar.getInstance();
        Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.clear();
        // The local wall-clock fields are copied into a UTC calendar, so serial gives local time
        // with no zone shift; milliseconds are dropped by clear().
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH),
                local.get(Calendar.HOUR_OF_DAY), local.get(Calendar.MINUTE), local.get(Calendar.SECOND));
        return serial(utc);
    }

    /**
     * Tried in order, and the first pattern that reads the whole text wins. The US locale fixes
     * month names and AM/PM.
     */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "M/d/yyyy HH:mm:ss",
            "M/d/yyyy HH:mm", "M/d/yyyy", "M/d/yy", "d-MMM-yyyy", "d-MMM-yy", "d MMMM yyyy", "MMMM d, yyyy", "d.M.yyyy", "HH:mm:ss", "HH:mm",
            "h:mm:ss a", "h:mm a"};

    /** The serial number of a date or time written as text, or null. */
    static Double dateValue(String text) {
        String t = text.trim();
        for (String p : DATE_PATTERNS) {
            SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
            // Strict parsing rejects impossible fields such as month 13.
            f.setLenient(false);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            java.text.ParsePosition pos = new java.text.ParsePosition(0);
            java.util.Date d = f.parse(t, pos);
            // Text left unread after the match rejects that pattern, so "2-3-4x" fails every
            // pattern.
            if (d == null || pos.getIndex() != t.length())
                continue;
            Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            cal.setTime(d);
            // Patterns without a year are times only and give a fraction of a day: "6:30 PM" gives
            // 66,600 / 86,400 ≈ 0.771.
            if (!p.contains("y")) {
                return (cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND)) / 86400.0;
            }
            return serial(cal);
        }
        return null;
    }

}
