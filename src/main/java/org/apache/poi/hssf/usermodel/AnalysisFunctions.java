/*
 * Evaluates the analysis functions by name. call sends each name to a helper, and every name it
 * doesn't list falls through to securities, which answers Err.NAME for names it doesn't know
 * either. Arguments are fetched from the evaluator by position when they are needed. n, date,
 * basis and frequency convert them and throw Fail with Err.NUM on bad values. Complex results go
 * through complex, which rounds to 15 significant digits before building the text. The coupon and
 * security code builds on days and yearDays, and solve inverts price formulas numerically. The
 * unit, prefix and currency tables are filled once in the static initializer.
 */
package org.apache.poi.hssf.usermodel;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.Evaluator.Err;
import org.apache.poi.hssf.usermodel.Evaluator.Fail;

import static org.apache.poi.hssf.usermodel.Evaluator.MISSING;
import static org.apache.poi.hssf.usermodel.Evaluator.bool;
import static org.apache.poi.hssf.usermodel.Evaluator.number;
import static org.apache.poi.hssf.usermodel.Evaluator.text;

/**
 * The analysis functions of the formula engine: Bessel functions, complex numbers (as text such as
 * "3+4i"), unit and euro conversion, securities (coupons, prices, yields, durations, accrued
 * interest, discounted and odd-period securities, treasury bills), French depreciation and BAHTTEXT.
 * Day counts follow the basis argument: 0 US 30/360, 1 actual/actual, 2 actual/360, 3 actual/365,
 * 4 European 30/360.
 */
final class AnalysisFunctions {

    private AnalysisFunctions() {
    }

    /** The function's result, or #NAME? when it is none of these. */
    static Object call(Evaluator ev, String name, Object[] a, int row, int column) {
        switch (name) {
            case "BESSELJ":
            case "BESSELY":
            case "BESSELI":
            case "BESSELK": {
                double x = n(ev, a, 0, row, column);
                int order = (int) n(ev, a, 1, row, column);
                if (order < 0 || (name.equals("BESSELY") || name.equals("BESSELK")) && x <= 0)
                    return Err.NUM;
                return bessel(name.charAt(6), x, order);
            }
            case "COMPLEX": {
                // An omitted or missing third argument means "i". An empty text passes the check
                // below and is also turned into "i".
                String suffix = a.length > 2 && a[2] != MISSING ? text(s(ev, a, 2, row, column)) : "i";
                if (!suffix.equals("i") && !suffix.equals("j") && !suffix.isEmpty())
                    return Err.VALUE;
                return complex(n(ev, a, 0, row, column), n(ev, a, 1, row, column), suffix.isEmpty() ? "i" : suffix);
            }
            case "IMABS":
            case "IMAGINARY":
            case "IMREAL":
            case "IMARGUMENT":
            case "IMCONJUGATE":
            case "IMCOS":
            case "IMSIN":
            case "IMEXP":
            case "IMLN":
            case "IMLOG10":
            case "IMLOG2":
            case "IMSQRT":
            case "IMPOWER":
                return complexOne(ev, name, a, row, column);
            case "IMSUB":
            case "IMDIV": {
                // Both operands are parsed first, so a malformed text gives Err.NUM before the
                // operation is chosen.
                double[] x = parseComplex(s(ev, a, 0, row, column)), y = parseComplex(s(ev, a, 1, row, column));
                String suffix = suffix(ev, a, row, column);
                if (name.equals("IMSUB"))
                    return complex(x[0] - y[0], x[1] - y[1], suffix);
                // Division multiplies by the conjugate. For (1+2i)/(3+4i), d is 25, the real part
                // is (3+8)/25 = 0.44 and the imaginary part is (6-4)/25 = 0.08.
                double d = y[0] * y[0] + y[1] * y[1];
                if (d == 0)
                    return Err.NUM;
                return complex((x[0] * y[0] + x[1] * y[1]) / d, (x[1] * y[0] - x[0] * y[1]) / d, suffix);
            }
            case "IMSUM":
            case "IMPRODUCT": {
                boolean sum = name.equals("IMSUM");
                // The sum starts at 0 and the product at 1+0i, so arguments that hold no non-empty
                // cells give 0 or 1.
                double re = sum ? 0 : 1, im = 0;
                for (int k = 0; k < a.length; k++) {
                    // Each argument may be a range. Empty and missing cells are skipped rather
                    // than treated as zero.
                    for (Object[] line : ev.grid(a[k], row, column)) {
                        for (Object item : line) {
                            if (item == null || item == MISSING)
                                continue;
                            double[] z = parseComplex(item);
                            if (sum) {
                                re += z[0];
                                im += z[1];
                            } else {
                                // r keeps the new real part until the imaginary part has been
                                // updated from the old one. For example, (1+2i)(3+4i) gives real
                                // 3-8 = -5 and imaginary 4+6 = 10.
                                double r = re * z[0] - im * z[1];
                                im = re * z[1] + im * z[0];
                                re = r;
                            }
                        }
                    }
                }
                // The suffix is j if any argument's text ends in j, otherwise i.
                return complex(re, im, suffix(ev, a, row, column));
            }
            case "CONVERT":
                return convert(n(ev, a, 0, row, column), text(s(ev, a, 1, row, column)), text(s(ev, a, 2, row, column)));
            case "EUROCONVERT":
                return euroConvert(ev, a, row, column);
            case "BAHTTEXT":
                return bahtText(n(ev, a, 0, row, column));
            case "GETPIVOTDATA":
                // the workbook model holds no pivot tables, so no data field is ever found
                return Err.REF;
            default:
                return securities(ev, name, a, row, column);
        }
    }

    // ---- argument helpers

    private static Object s(Evaluator ev, Object[] a, int k, int row, int column) {
        // An index past the argument list gives null, and the converter decides what that means.
        return k < a.length ? ev.single(a[k], row, column) : null;
    }

    private static double n(Evaluator ev, Object[] a, int k, int row, int column) {
        return number(s(ev, a, k, row, column));
    }

    private static double date(Evaluator ev, Object[] a, int k, int row, int column) {
        // Serials are cut to whole days. A negative day is Err.NUM.
        double d = Math.floor(n(ev, a, k, row, column));
        if (d < 0)
            throw new Fail(Err.NUM);
        return d;
    }

    private static int basis(Evaluator ev, Object[] a, int k, int row, int column) {
        // An omitted or missing basis means 0. The value is truncated, so 4.7 counts as basis 4,
        // and anything outside 0..4 is Err.NUM.
        int basis = k < a.length && a[k] != MISSING ? (int) n(ev, a, k, row, column) : 0;
        if (basis < 0 || basis > 4)
            throw new Fail(Err.NUM);
        return basis;
    }

    private static int frequency(Evaluator ev, Object[] a, int k, int row, int column) {
        int f = (int) n(ev, a, k, row, column);
        // Only annual, half-yearly and quarterly frequencies are accepted. Truncation means 2.9
        // counts as 2.
        if (f != 1 && f != 2 && f != 4)
            throw new Fail(Err.NUM);
        return f;
    }

    // ---- Bessel functions

    static double bessel(char kind, double x, int order) {
        switch (kind) {
            case 'J':
                return besselJ(x, order);
            case 'I':
                return besselI(x, order);
            case 'Y': {
                // For orders above 1, Y and K come from upward recurrence on the order-0 and
                // order-1 values: Y(k+1) = 2k/x Y(k) - Y(k-1), and K uses the same step with a
                // plus sign. The loop runs order-1 times, so order 1 returns the order-1 value
                // directly.
                double y0 = besselY0(x), y1 = besselY1(x);
                if (order == 0)
                    return y0;
                for (int k = 1; k < order; k++) {
                    double next = 2 * k / x * y1 - y0;
                    y0 = y1;
                    y1 = next;
                }
                return y1;
            }
            default: {
                double k0 = besselK0(x), k1 = besselK1(x);
                if (order == 0)
                    return k0;
                for (int k = 1; k < order; k++) {
                    double next = 2 * k / x * k1 + k0;
                    k0 = k1;
                    k1 = next;
                }
                return k1;
            }
        }
    }

    /** J by its power series (for large x by the asymptotic form). */
    private static double besselJ(double x, int order) {
        // Past this bound the leading asymptotic cosine term replaces the series. The bound is 25
        // for order 0 and 29.5 for order 3. The sign flips for negative x with an odd order.
        if (Math.abs(x) > 25 + order * order / 2.0) {
            double phase = x - order * Math.PI / 2 - Math.PI / 4;
            return Math.sqrt(2 / (Math.PI * Math.abs(x))) * Math.cos(phase) * (x < 0 && order % 2 == 1 ? -1 : 1);
        }
        // The series starts from (x/2)^n / n!. Each next term is the previous one times -(x/2)^2 /
        // (k(k+n)), and the loop stops after 300 terms or once a term falls below 1e-17 of the
        // sum.
        double term = Math.pow(x / 2, order) / factorial(order), sum = term;
        for (int k = 1; k < 300 && Math.abs(term) > 1e-17 * Math.abs(sum); k++) {
            term *= -(x * x / 4) / (k * (double) (k + order));
            sum += term;
        }
        return sum;
    }

    private static double besselI(double x, int order) {
        // This is the same series with the sign of each step positive and up to 500 terms. It has
        // no asymptotic branch, so large x is summed directly.
        double term = Math.pow(x / 2, order) / factorial(order), sum = term;
        for (int k = 1; k < 500 && Math.abs(term) > 1e-17 * Math.abs(sum); k++) {
            term *= (x * x / 4) / (k * (double) (k + order));
            sum += term;
        }
        return sum;
    }

    private static double factorial(int n) {
        // The factorial is built in a double, so it grows past the long range without wrapping and
        // becomes infinite above 170.
        double f = 1;
        for (int k = 2; k <= n; k++)
            f *= k;
        return f;
    }

    private static double besselY0(double x) {
        // Below 8 a rational fit in x squared is combined with the J0 log x term. From 8 upward,
        // polynomial corrections in (8/x)^2 feed an asymptotic sine and cosine form. Y1 is split
        // the same way.
        if (x < 8) {
            double y = x * x;
            double r1 = -2957821389.0 + y * (7062834065.0 + y * (-512359803.6 + y * (10879881.29 + y * (-86327.92757 + y * 228.4622733))));
            double r2 = 40076544269.0 + y * (745249964.8 + y * (7189466.438 + y * (47447.26470 + y * (226.1030244 + y))));
            return r1 / r2 + 0.636619772 * besselJ(x, 0) * Math.log(x);
        }
        double z = 8 / x, y = z * z, xx = x - 0.785398164;
        double p = 1 + y * (-0.1098628627e-2 + y * (0.2734510407e-4 + y * (-0.2073370639e-5 + y * 0.2093887211e-6)));
        double q = -0.1562499995e-1 + y * (0.1430488765e-3 + y * (-0.6911147651e-5 + y * (0.7621095161e-6 + y * -0.934945152e-7)));
        return Math.sqrt(0.636619772 / x) * (Math.sin(xx) * p + z * Math.cos(xx) * q);
    }

    private static double besselY1(double x) {
        if (x < 8) {
            double y = x * x;
            double r1 = x * (-0.4900604943e13 + y * (0.1275274390e13 + y * (-0.5153438139e11 + y * (0.7349264551e9
                    + y * (-0.4237922726e7 + y * 0.8511937935e4)))));
            double r2 = 0.2499580570e14 + y * (0.4244419664e12 + y * (0.3733650367e10 + y * (0.2245904002e8
                    + y * (0.1020426050e6 + y * (0.3549632885e3 + y)))));
            return r1 / r2 + 0.636619772 * (besselJ(x, 1) * Math.log(x) - 1 / x);
        }
        double z = 8 / x, y = z * z, xx = x - 2.356194491;
        double p = 1 + y * (0.183105e-2 + y * (-0.3516396496e-4 + y * (0.2457520174e-5 + y * -0.240337019e-6)));
        double q = 0.04687499995 + y * (-0.2002690873e-3 + y * (0.8449199096e-5 + y * (-0.88228987e-6 + y * 0.105787412e-6)));
        return Math.sqrt(0.636619772 / x) * (Math.sin(xx) * p + z * Math.cos(xx) * q);
    }

    private static double besselK0(double x) {
        // Up to 2, K0 uses a polynomial in (x/2)^2 with a log term multiplied by I0. Above 2 it
        // uses an exponentially damped polynomial in 2/x. K1 is split the same way.
        if (x <= 2) {
            double y = x * x / 4;
            return -Math.log(x / 2) * besselI(x, 0) + (-0.57721566 + y * (0.42278420 + y * (0.23069756 + y * (0.3488590e-1
                    + y * (0.262698e-2 + y * (0.10750e-3 + y * 0.74e-5))))));
        }
        double y = 2 / x;
        return Math.exp(-x) / Math.sqrt(x) * (1.25331414 + y * (-0.7832358e-1 + y * (0.2189568e-1 + y * (-0.1062446e-1
                + y * (0.587872e-2 + y * (-0.251540e-2 + y * 0.53208e-3))))));
    }

    private static double besselK1(double x) {
        if (x <= 2) {
            double y = x * x / 4;
            return Math.log(x / 2) * besselI(x, 1) + (1 / x) * (1 + y * (0.15443144 + y * (-0.67278579 + y * (-0.18156897
                    + y * (-0.1919402e-1 + y * (-0.110404e-2 + y * -0.4686e-4))))));
        }
        double y = 2 / x;
        return Math.exp(-x) / Math.sqrt(x) * (1.25331414 + y * (0.23498619 + y * (-0.3655620e-1 + y * (0.1504268e-1
                + y * (-0.780353e-2 + y * (0.325614e-2 + y * -0.68245e-3))))));
    }

    // ---- complex numbers

    private static String suffix(Evaluator ev, Object[] a, int row, int column) {
        // Every argument is evaluated only to look at its text. The first text ending in j makes
        // the result use j, and numbers never change the suffix.
        for (int k = 0; k < a.length; k++) {
            Object v = ev.single(a[k], row, column);
            if (v instanceof String && ((String) v).endsWith("j"))
                return "j";
        }
        return "i";
    }

    private static Object complexOne(Evaluator ev, String name, Object[] a, int row, int column) {
        Object v = s(ev, a, 0, row, column);
        double[] z = parseComplex(v);
        // For the single-argument functions the suffix follows the first argument alone.
        String suffix = v instanceof String && ((String) v).endsWith("j") ? "j" : "i";
        double re = z[0], im = z[1];
        // The modulus and angle are computed once for every branch. atan2 keeps the angle between
        // -pi and pi, which fixes which branch the roots, powers and logs take.
        double abs = Math.hypot(re, im), arg = Math.atan2(im, re);
        switch (name) {
            case "IMABS":
                return abs;
            case "IMAGINARY":
                return im;
            case "IMREAL":
                return re;
            case "IMARGUMENT":
                // The angle of zero is undefined, so it is answered with Err.DIV0.
                if (re == 0 && im == 0)
                    return Err.DIV0;
                return arg;
            case "IMCONJUGATE":
                return complex(re, -im, suffix);
            case "IMCOS":
                // These use cos(a+bi) = cos a cosh b - i sin a sinh b and sin(a+bi) = sin a cosh b
                // + i cos a sinh b.
                return complex(Math.cos(re) * Math.cosh(im), -Math.sin(re) * Math.sinh(im), suffix);
            case "IMSIN":
                return complex(Math.sin(re) * Math.cosh(im), Math.cos(re) * Math.sinh(im), suffix);
            case "IMEXP":
                // exp(a+bi) has modulus e^a and angle b.
                return complex(Math.exp(re) * Math.cos(im), Math.exp(re) * Math.sin(im), suffix);
            case "IMSQRT": {
                double r = Math.sqrt(abs);
                // The principal root halves the angle and takes the root of the modulus. For 3+4i
                // the modulus is 5, and the result is 2+i.
                return complex(r * Math.cos(arg / 2), r * Math.sin(arg / 2), suffix);
            }
            case "IMPOWER": {
                double p = n(ev, a, 1, row, column);
                // Zero to a positive power is 0; zero to zero or to a negative power is Err.NUM.
                if (abs == 0)
                    return p > 0 ? complex(0, 0, suffix) : Err.NUM;
                double r = Math.pow(abs, p);
                // The modulus is raised to p and the angle multiplied by p. A fractional p
                // therefore gives the principal value.
                return complex(r * Math.cos(arg * p), r * Math.sin(arg * p), suffix);
            }
            default: {
                // The log of zero is Err.NUM.
                if (abs == 0)
                    return Err.NUM;
                // One formula serves all three logs. ln|z| and the angle are divided by ln 10 or
                // ln 2 to change the base, and IMLN divides by 1.
                double base = name.equals("IMLN") ? 1 : Math.log(name.equals("IMLOG10") ? 10 : 2);
                return complex(Math.log(abs) / base, arg / base, suffix);
            }
        }
    }

    /** {real, imaginary} of a complex number's text (or a plain number). */
    static double[] parseComplex(Object v) {
        // A number becomes the real part with no imaginary part.
        if (v instanceof Double)
            return new double[]{(Double) v, 0};
        String t = text(v).trim();
        if (t.isEmpty())
            return new double[]{0, 0};
        char last = t.charAt(t.length() - 1);
        // Text that doesn't end in i or j is read as a real number.
        if (last != 'i' && last != 'j')
            return new double[]{parseReal(t), 0};
        String body = t.substring(0, t.length() - 1);
        int split = -1;
        // The loop scans from the right for the sign that starts the imaginary part. It skips a
        // sign right after E or e, so 1E-3+2i splits before +2. Index 0 is never a split, so -4i
        // has no real part and an imaginary part of -4.
        for (int k = body.length() - 1; k > 0; k--) {
            char c = body.charAt(k);
            if ((c == '+' || c == '-') && Character.toUpperCase(body.charAt(k - 1)) != 'E') {
                split = k;
                break;
            }
        }
        String realPart = split < 0 ? "" : body.substring(0, split);
        String imagPart = split < 0 ? body : body.substring(split);
        // A bare i, +i or -i means an imaginary part of 1 or -1, so 3-i gives {3, -1}.
        double im = imagPart.isEmpty() || imagPart.equals("+") ? 1 : imagPart.equals("-") ? -1 : parseReal(imagPart);
        return new double[]{realPart.isEmpty() ? 0 : parseReal(realPart), im};
    }

    private static double parseReal(String t) {
        // Spaces are refused before parsing because Double.parseDouble would trim leading ones.
        // This is why 3 + 4i fails even though the whole text was trimmed.
        if (t.isEmpty() || Character.isWhitespace(t.charAt(0)) || t.indexOf(' ') >= 0)
            throw new Fail(Err.NUM);
        try {
            return Double.parseDouble(t);
        } catch (NumberFormatException e) {
            throw new Fail(Err.NUM);
        }
    }

    /** A complex number's text as the functions give it: "3+4i", "i", "-2.5j", "0". */
    static String complex(double re, double im, String suffix) {
        // NaN or infinite parts become Err.NUM before any text is built.
        if (Double.isNaN(re) || Double.isNaN(im) || Double.isInfinite(re) || Double.isInfinite(im))
            throw new Fail(Err.NUM);
        re = round15(re);
        im = round15(im);
        // A zero imaginary part prints just the real number. An imaginary part of 1 or -1 drops
        // its digits. A plus sign is inserted only for a positive imaginary part, because a
        // negative one carries its own minus.
        if (im == 0)
            return plain(re);
        String imag = im == 1 ? "" : im == -1 ? "-" : plain(im);
        if (re == 0)
            return imag + suffix;
        return plain(re) + (im > 0 ? "+" : "") + imag + suffix;
    }

    private static double round15(double v) {
        if (v == 0)
            return 0;
        // Rounding through BigDecimal to 15 significant digits makes 0.1+0.2 print as 0.3.
        // Magnitudes below 1e-300 become exactly 0.
        double r = new BigDecimal(v).round(new MathContext(15)).doubleValue();
        return Math.abs(r) < 1e-300 ? 0 : r;
    }

    private static String plain(double v) {
        return org.apache.poi.hssf.record.formula.NumberText.format(v);
    }

    // ---- CONVERT

    /** A unit: its kind, its size in the kind's base unit, and whether it takes metric (or binary) prefixes. */
    private static final class Unit {
        final String kind;
        final double size;
        final boolean prefixes;

        Unit(String kind, double size, boolean prefixes) {
            this.kind = kind;
            this.size = size;
            this.prefixes = prefixes;
        }
    }

    /**
     * Keys are the exact, case-sensitive unit names. Aliases get separate entries with equal
     * sizes.
     */
    private static final Map<String, Unit> UNITS = new HashMap<>();
    private static final Map<String, Double> PREFIXES = new HashMap<>();
    private static final Map<String, Double> BINARY_PREFIXES = new HashMap<>();

    /**
     * Each alias gets its own Unit. A later registration of the same name would replace the
     * earlier one.
     */
    private static void unit(String kind, double size, boolean prefixes, String... names) {
        for (String name : names)
            UNITS.put(name, new Unit(kind, size, prefixes));
    }

    static {
        // Each size is in its kind's base unit, the entry with size 1: grams, metres, seconds,
        // pascals, newtons, joules, watts, teslas, litres, square metres, bits and metres per
        // second.
        unit("mass", 1, true, "g");
        unit("mass", 14593.90293720636, false, "sg");
        unit("mass", 453.59237, false, "lbm");
        unit("mass", 1.66053906660e-24, true, "u");
        unit("mass", 28.349523125, false, "ozm");
        unit("mass", 0.06479891, false, "grain");
        unit("mass", 45359.237, false, "cwt", "shweight");
        unit("mass", 50802.34544, false, "uk_cwt", "lcwt", "hweight");
        unit("mass", 6350.29318, false, "stone");
        unit("mass", 907184.74, false, "ton");
        unit("mass", 1016046.9088, false, "uk_ton", "LTON", "brton");
        unit("length", 1, true, "m");
        unit("length", 1609.344, false, "mi");
        unit("length", 1852, false, "Nmi");
        unit("length", 0.0254, false, "in");
        unit("length", 0.3048, false, "ft");
        unit("length", 0.9144, false, "yd");
        unit("length", 1e-10, true, "ang");
        unit("length", 1.143, false, "ell");
        unit("length", 9460730472580800.0, true, "ly");
        unit("length", 30856775814913673.0, true, "parsec", "pc");
        unit("length", 0.0254 / 72, false, "Picapt", "Pica");
        unit("length", 0.0254 / 6, false, "pica");
        unit("length", 1609.347218694437, false, "survey_mi");
        // A year is 365.25 days: 31557600 / 86400.
        unit("time", 31557600, false, "yr");
        unit("time", 86400, false, "day", "d");
        unit("time", 3600, false, "hr");
        unit("time", 60, false, "mn", "min");
        unit("time", 1, true, "sec", "s");
        unit("pressure", 1, true, "Pa", "p");
        unit("pressure", 101325, true, "atm", "at");
        unit("pressure", 133.322387415, true, "mmHg");
        unit("pressure", 6894.757293168361, false, "psi");
        unit("pressure", 133.3223684210526, false, "Torr");
        unit("force", 1, true, "N");
        unit("force", 1e-5, true, "dyn", "dy");
        unit("force", 4.4482216152605, false, "lbf");
        unit("force", 0.00980665, true, "pond");
        unit("energy", 1, true, "J");
        unit("energy", 1e-7, true, "e");
        unit("energy", 4.184, true, "c");
        unit("energy", 4.1868, true, "cal");
        unit("energy", 1.602176634e-19, true, "eV", "ev");
        unit("energy", 2684519.537696173, false, "HPh", "hh");
        unit("energy", 3600, true, "Wh", "wh");
        unit("energy", 1.3558179483314, false, "flb");
        unit("energy", 1055.05585262, false, "BTU", "btu");
        unit("power", 745.6998715822702, false, "HP", "h");
        unit("power", 735.49875, false, "PS");
        unit("power", 1, true, "W", "w");
        unit("magnetism", 1, true, "T");
        unit("magnetism", 1e-4, true, "ga");
        unit("volume", 0.00492892159375, false, "tsp");
        unit("volume", 0.005, false, "tspm");
        unit("volume", 0.01478676478125, false, "tbs");
        unit("volume", 0.0295735295625, false, "oz");
        unit("volume", 0.2365882365, false, "cup");
        unit("volume", 0.473176473, false, "pt", "us_pt");
        unit("volume", 0.56826125, false, "uk_pt");
        unit("volume", 0.946352946, false, "qt");
        unit("volume", 1.1365225, false, "uk_qt");
        unit("volume", 3.785411784, false, "gal");
        unit("volume", 4.54609, false, "uk_gal");
        unit("volume", 1, true, "l", "L", "lt");
        unit("volume", 158.987294928, false, "barrel");
        unit("volume", 35.23907016688, false, "bushel");
        unit("volume", 28.316846592, false, "ft3", "ft^3");
        unit("volume", 0.016387064, false, "in3", "in^3");
        unit("volume", 764.554857984, false, "yd3", "yd^3");
        // A cubic metre is 1000 of the volume base, the litre.
        unit("volume", 1000, true, "m3", "m^3");
        unit("volume", 4168181825.440579 * 1000, false, "mi3", "mi^3");
        unit("volume", 2831.6846592, false, "GRT", "regton");
        unit("volume", 1132.6738636800, false, "MTON");
        unit("area", 1, true, "m2", "m^2");
        unit("area", 4046.8564224, false, "uk_acre");
        unit("area", 4046.872609874252, false, "us_acre");
        unit("area", 100, false, "ar");
        unit("area", 10000, false, "ha");
        unit("area", 0.09290304, false, "ft2", "ft^2");
        unit("area", 0.00064516, false, "in2", "in^2");
        unit("area", 0.83612736, false, "yd2", "yd^2");
        unit("area", 2589988.110336, false, "mi2", "mi^2");
        unit("area", 3429904, false, "Nmi2", "Nmi^2");
        unit("information", 1, true, "bit");
        unit("information", 8, true, "byte");
        unit("speed", 1, true, "m/s", "m/sec");
        unit("speed", 1 / 3600.0, true, "m/h", "m/hr");
        unit("speed", 0.44704, false, "mph");
        unit("speed", 1852 / 3600.0, false, "kn");
        unit("speed", 0.514773333333333, false, "admkn");
        // Each decimal prefix maps to 10 raised to its paired power, so k is 1000 and u is 1e-6.
        String[] names = {"Y", "Z", "E", "P", "T", "G", "M", "k", "h", "da", "e", "d", "c", "m", "u", "n", "p", "f", "a", "z", "y"};
        int[] powers = {24, 21, 18, 15, 12, 9, 6, 3, 2, 1, 1, -1, -2, -3, -6, -9, -12, -15, -18, -21, -24};
        for (int k = 0; k < names.length; k++)
            PREFIXES.put(names[k], Math.pow(10, powers[k]));
        String[] binary = {"ki", "Mi", "Gi", "Ti", "Pi", "Ei", "Zi", "Yi"};
        for (int k = 0; k < binary.length; k++)
            BINARY_PREFIXES.put(binary[k], Math.pow(2, 10 * (k + 1)));
    }

    /** {kind, size} of a unit name with its prefix, or null. */
    private static Object[] unit(String name) {
        // An exact name is tried before any prefix reading. ms has no entry of its own, so it is
        // read as m + s, which gives 0.001 seconds.
        Unit u = UNITS.get(name);
        if (u != null)
            return new Object[]{u.kind, u.size};
        if (isTemperature(name))
            return new Object[]{"temperature", 1.0};
        // A one-character prefix is tried first, then a two-character one such as da or ki. The
        // rest must be a unit that takes prefixes, and at least one character must remain after
        // the prefix. Information units check binary prefixes first, so kibit is 1024 bits and
        // kbit is 1000.
        for (int cut = 1; cut <= 2 && cut < name.length(); cut++) {
            String prefix = name.substring(0, cut);
            Unit base = UNITS.get(name.substring(cut));
            if (base == null || !base.prefixes)
                continue;
            Double factor = base.kind.equals("information") ? BINARY_PREFIXES.get(prefix) : null;
            if (factor == null)
                factor = PREFIXES.get(prefix);
            if (factor == null)
                continue;
            // Prefixes scale with the dimension for areas and for volume names ending in 3. So cm2
            // is 1e-4 square metres and cm3 is 0.01^3 * 1000 = 1e-3 litres, while ml stays at
            // 0.001.
            int power = base.kind.equals("area") ? 2 : base.kind.equals("volume") && name.endsWith("3") ? 3 : 1;
            return new Object[]{base.kind, base.size * Math.pow(factor, power)};
        }
        return null;
    }

    private static boolean isTemperature(String name) {
        switch (name) {
            case "C":
            case "cel":
            case "F":
            case "fah":
            case "K":
            case "kel":
            case "Rank":
            case "Reau":
                return true;
            default:
                return false;
        }
    }

    private static double toKelvin(String unit, double v) {
        // Every temperature scale goes through kelvin. For example, 212 F is (212-32)*5/9 + 273.15
        // = 373.15 K, which fromKelvin turns into 100 C. Rank scales kelvin by 9/5 with no offset.
        switch (unit) {
            case "C":
            case "cel":
                return v + 273.15;
            case "F":
            case "fah":
                return (v - 32) * 5 / 9 + 273.15;
            case "Rank":
                return v * 5 / 9;
            case "Reau":
                return v * 1.25 + 273.15;
            default:
                return v;
        }
    }

    private static double fromKelvin(String unit, double k) {
        switch (unit) {
            case "C":
            case "cel":
                return k - 273.15;
            case "F":
            case "fah":
                return (k - 273.15) * 9 / 5 + 32;
            case "Rank":
                return k * 9 / 5;
            case "Reau":
                return (k - 273.15) * 0.8;
            default:
                return k;
        }
    }

    static Object convert(double value, String from, String to) {
        Object[] f = unit(from), t = unit(to);
        // Unknown names, or units of different kinds, give Err.NA. Names are matched
        // case-sensitively.
        if (f == null || t == null || !f[0].equals(t[0]))
            return Err.NA;
        if (f[0].equals("temperature")) {
            String fromName = isTemperature(from) ? from : from.substring(from.length() - 1);
            String toName = isTemperature(to) ? to : to.substring(to.length() - 1);
            return fromKelvin(toName, toKelvin(fromName, value));
        }
        // Other kinds scale through the base unit, so 1 mi to km is 1 * 1609.344 / 1000 =
        // 1.609344.
        return value * (Double) f[1] / (Double) t[1];
    }

    // ---- EUROCONVERT

    private static final String[] CURRENCIES = {"EUR", "BEF", "LUF", "DEM", "ESP", "FRF", "IEP", "ITL", "NLG", "ATS", "PTE", "FIM", "GRD", "SIT"};
    /**
     * These are units of each currency per euro, in the same order as CURRENCIES, with the euro
     * itself at index 0 and rate 1. CURRENCY_DECIMALS gives each currency's rounding places.
     */
    private static final double[] EURO_RATES = {1, 40.3399, 40.3399, 1.95583, 166.386, 6.55957, 0.787564, 1936.27, 2.20371, 13.7603, 200.482, 5.94573, 340.750, 239.640};
    private static final int[] CURRENCY_DECIMALS = {2, 0, 0, 2, 0, 2, 2, 0, 2, 2, 0, 2, 0, 2};

    private static Object euroConvert(Evaluator ev, Object[] a, int row, int column) {
        double value = n(ev, a, 0, row, column);
        int from = currency(text(s(ev, a, 1, row, column))), to = currency(text(s(ev, a, 2, row, column)));
        if (from < 0 || to < 0)
            return Err.VALUE;
        // Full precision is off unless the fourth argument is present and true.
        boolean full = a.length > 3 && a[3] != MISSING && bool(s(ev, a, 3, row, column));
        int triangulation = a.length > 4 && a[4] != MISSING ? (int) n(ev, a, 4, row, column) : -1;
        // A triangulation precision, if given, must be at least 3; 0 to 2 give Err.VALUE. An
        // omitted or negative value means no intermediate rounding.
        if (triangulation >= 0 && triangulation < 3)
            return Err.VALUE;
        // The amount goes through euros, so 100 units at rate 40.3399 are about 2.48 euros.
        double euros = value / EURO_RATES[from];
        // Intermediate rounding applies only when neither side is the euro itself.
        if (triangulation >= 3 && from != 0 && to != 0)
            euros = Functions.round(euros, triangulation, 0);
        double result = euros * EURO_RATES[to];
        // Unless full precision was asked for, the result is rounded to the target currency's
        // decimals.
        return full ? result : Functions.round(result, CURRENCY_DECIMALS[to], 0);
    }

    private static int currency(String code) {
        for (int k = 0; k < CURRENCIES.length; k++) {
            // Codes match regardless of case and surrounding spaces.
            if (CURRENCIES[k].equalsIgnoreCase(code.trim()))
                return k;
        }
        return -1;
    }

    // ---- BAHTTEXT

    private static final String[] THAI_DIGITS = {"", "\u0e2b\u0e19\u0e36\u0e48\u0e07", "\u0e2a\u0e2d\u0e07", "\u0e2a\u0e32\u0e21",
            "\u0e2a\u0e35\u0e48", "\u0e2b\u0e49\u0e32", "\u0e2b\u0e01", "\u0e40\u0e08\u0e47\u0e14", "\u0e41\u0e1b\u0e14", "\u0e40\u0e01\u0e49\u0e32"};
    /**
     * The array is indexed by a digit's place counted from the right, 0 to 5. thaiNumber splits
     * off millions, so the place never goes past 5.
     */
    private static final String[] THAI_PLACES = {"", "\u0e2a\u0e34\u0e1a", "\u0e23\u0e49\u0e2d\u0e22", "\u0e1e\u0e31\u0e19",
            "\u0e2b\u0e21\u0e37\u0e48\u0e19", "\u0e41\u0e2a\u0e19"};
    private static final String THAI_MILLION = "\u0e25\u0e49\u0e32\u0e19", THAI_BAHT = "\u0e1a\u0e32\u0e17",
            THAI_SATANG = "\u0e2a\u0e15\u0e32\u0e07\u0e04\u0e4c", THAI_EXACT = "\u0e16\u0e49\u0e27\u0e19",
            THAI_MINUS = "\u0e25\u0e1a", THAI_ZERO = "\u0e28\u0e39\u0e19\u0e22\u0e4c", THAI_ONE_LAST = "\u0e40\u0e2d\u0e47\u0e14",
            THAI_TWENTY = "\u0e22\u0e35\u0e48";

    /** A number in Thai words with the baht and satang (the amount rounded to satang). */
    static String bahtText(double value) {
        // The amount is rounded to whole satang first, so 12.5 gives 1250, which is 12 baht and 50
        // satang. The sign is handled separately.
        long satangs = Math.round(Math.abs(value) * 100);
        long baht = satangs / 100, satang = satangs % 100;
        StringBuilder text = new StringBuilder();
        // The minus word appears only when the rounded amount is not zero, so -0.001 reads as
        // zero.
        if (value < 0 && satangs != 0)
            text.append(THAI_MINUS);
        if (baht > 0)
            text.append(thaiNumber(baht)).append(THAI_BAHT);
        // When there are no satang, the text ends in THAI_EXACT. If there are also no baht, the
        // zero-baht words come first.
        if (satang > 0)
            text.append(thaiNumber(satang)).append(THAI_SATANG);
        else
            text.append(baht == 0 ? THAI_ZERO + THAI_BAHT : "").append(THAI_EXACT);
        return text.toString();
    }

    private static String thaiNumber(long n) {
        // Millions recurse: the part above a million is spelled with the same rules and followed
        // by THAI_MILLION. So 2500000 is thaiNumber(2), THAI_MILLION, then thaiNumber(500000).
        if (n >= 1000000)
            return thaiNumber(n / 1000000) + THAI_MILLION + (n % 1000000 > 0 ? thaiNumber(n % 1000000) : "");
        StringBuilder text = new StringBuilder();
        String digits = Long.toString(n);
        for (int k = 0; k < digits.length(); k++) {
            int d = digits.charAt(k) - '0';
            int place = digits.length() - 1 - k;
            if (d == 0)
                continue;
            // Zero digits add nothing. A 1 in the tens place is the place word alone, a 2 there
            // uses THAI_TWENTY, and a final 1 after other digits uses THAI_ONE_LAST. So 21 is
            // THAI_TWENTY, THAI_PLACES[1], THAI_ONE_LAST.
            if (place == 1 && d == 1)
                text.append(THAI_PLACES[1]);
            else if (place == 1 && d == 2)
                text.append(THAI_TWENTY).append(THAI_PLACES[1]);
            else if (place == 0 && d == 1 && digits.length() > 1)
                text.append(THAI_ONE_LAST);
            else
                text.append(THAI_DIGITS[d]).append(THAI_PLACES[place]);
        }
        return text.toString();
    }

    // ---- day counts

    private static Calendar cal(double serial) {
        return Functions.calendar(serial);
    }

    private static boolean lastOfMonth(Calendar c) {
        return c.get(Calendar.DAY_OF_MONTH) == c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** The days from start to end as the basis counts them. */
    static double days(double start, double end, int basis) {
        // Only bases 0 and 4 count in 30-day months; every other basis takes the plain difference
        // of serials.
        if (basis != 0 && basis != 4)
            return end - start;
        Calendar s = cal(start), e = cal(end);
        int d1 = s.get(Calendar.DAY_OF_MONTH), d2 = e.get(Calendar.DAY_OF_MONTH);
        // Under the European rule any 31st becomes 30. So 31 Jan to 1 Mar gives 2*30 + 1 - 30 = 31
        // days.
        if (basis == 4) {
            d1 = Math.min(d1, 30);
            d2 = Math.min(d2, 30);
        } else {
            // Under the US rule, the last day of February counts as 30 at the start, and also at
            // the end when the start was one too. A 31st at the end is cut to 30 only when the
            // start is 30 after its own adjustment. So 28 Feb 2023 to 31 Mar 2023 gives 30 + 30 -
            // 30 = 30 days.
            boolean febStart = s.get(Calendar.MONTH) == Calendar.FEBRUARY && lastOfMonth(s);
            boolean febEnd = e.get(Calendar.MONTH) == Calendar.FEBRUARY && lastOfMonth(e);
            if (febStart && febEnd)
                d2 = 30;
            if (febStart || d1 == 31)
                d1 = 30;
            if (d2 == 31 && d1 == 30)
                d2 = 30;
        }
        return (e.get(Calendar.YEAR) - s.get(Calendar.YEAR)) * 360 + (e.get(Calendar.MONTH) - s.get(Calendar.MONTH)) * 30 + d2 - d1;
    }

    /** The days of a year as the basis counts them (actual/actual: of the year the dates lie in, averaged). */
    static double yearDays(double start, double end, int basis) {
        switch (basis) {
            case 1: {
                int y1 = cal(start).get(Calendar.YEAR), y2 = cal(end).get(Calendar.YEAR);
                // When both dates fall in one year, or less than a year apart across one year
                // boundary, the divisor is 366 if leapDayWithin finds a leap day and 365
                // otherwise. Longer spans average the actual days of every year touched, so 2019
                // to 2021 gives 1096 / 3, about 365.33.
                if (y1 == y2 || end - start <= 365 && y2 == y1 + 1)
                    return leapDayWithin(start, end) ? 366 : 365;
                double total = Functions.serial(y2 + 1, 1, 1) - Functions.serial(y1, 1, 1);
                return total / (y2 - y1 + 1);
            }
            case 3:
                return 365;
            default:
                // Bases 0, 2 and 4 all use 360.
                return 360;
        }
    }

    private static boolean leapDayWithin(double start, double end) {
        Calendar s = cal(start), e = cal(end);
        for (int y = s.get(Calendar.YEAR); y <= e.get(Calendar.YEAR); y++) {
            if (new java.util.GregorianCalendar().isLeapYear(y)) {
                double leap = Functions.serial(y, 2, 29);
                // A leap year counts when its 29 February lies between the dates, or when both
                // dates lie in that same year.
                if (leap >= start && leap <= end || s.get(Calendar.YEAR) == e.get(Calendar.YEAR))
                    return true;
            }
        }
        return false;
    }

    /** The fraction of a year from start to end by the basis. */
    static double yearFrac(double start, double end, int basis) {
        // The dates are swapped if needed, so the result never depends on their order.
        if (start > end) {
            double x = start;
            start = end;
            end = x;
        }
        // For example, under basis 0, 1 Jan to 1 Jul gives 180 / 360 = 0.5.
        return days(start, end, basis) / yearDays(start, end, basis);
    }

    // ---- coupons

    /** The coupon date k periods (of 12 / frequency months) before maturity (at month ends when maturity is one). */
    private static double couponBefore(double maturity, int frequency, int k) {
        Calendar m = cal(maturity);
        boolean endOfMonth = lastOfMonth(m);
        Calendar c = (Calendar) m.clone();
        // The day is set to 1 before moving months, so the month arithmetic never spills into the
        // next month. The maturity's day is then clamped to the target month's length, or replaced
        // by the last day when maturity itself is a month end. So a 31 Aug maturity with frequency
        // 2 and k 1 gives the end of February, and 15 Nov gives 15 May.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -k * 12 / frequency);
        int day = endOfMonth ? c.getActualMaximum(Calendar.DAY_OF_MONTH) : Math.min(m.get(Calendar.DAY_OF_MONTH), c.getActualMaximum(Calendar.DAY_OF_MONTH));
        c.set(Calendar.DAY_OF_MONTH, day);
        // floor drops any time part of the serial.
        return Math.floor(Functions.serial(c));
    }

    /** The number of coupons from settlement to maturity (the last coupon date on or before settlement is k). */
    private static int couponCount(double settlement, double maturity, int frequency) {
        // The count steps back from maturity one period at a time until a coupon date is on or
        // before settlement. That k is the number of coupons still to be paid, and it is at least
        // 1. A settlement on a coupon date counts that date as the previous coupon.
        int k = 1;
        while (couponBefore(maturity, frequency, k) > settlement)
            k++;
        return k;
    }

    private static void check(double settlement, double maturity) {
        // Settlement must be strictly before maturity. Equal dates are Err.NUM.
        if (settlement >= maturity)
            throw new Fail(Err.NUM);
    }

    /** {number of coupons N, days from the period's start to settlement A, days of the period E, days to the next coupon DSC}. */
    private static double[] coupon(double settlement, double maturity, int frequency, int basis) {
        check(settlement, maturity);
        int count = couponCount(settlement, maturity, frequency);
        // The previous and next coupon dates are also returned, at indexes 4 and 5, for COUPPCD
        // and COUPNCD.
        double previous = couponBefore(maturity, frequency, count), next = couponBefore(maturity, frequency, count - 1);
        double a = days(previous, settlement, basis);
        double e;
        // E is the actual period length only for basis 1. The others use a fixed 360 or 365
        // divided by frequency, so basis 2 also uses 360/frequency.
        switch (basis) {
            case 1:
                e = next - previous;
                break;
            case 3:
                e = 365.0 / frequency;
                break;
            default:
                e = 360.0 / frequency;
        }
        // For basis 0, DSC is E - A, so A + DSC always equals E. Basis 4 counts 30/360 days to the
        // next coupon, and the actual bases take the calendar difference.
        double dsc = basis == 0 ? e - a : basis == 4 ? days(settlement, next, 4) : next - settlement;
        return new double[]{count, a, e, dsc, previous, next};
    }

    private static double price(double[] c, double rate, double yield, double redemption, int frequency) {
        double n = c[0], a = c[1], e = c[2], dsc = c[3];
        double coupon = 100 * rate / frequency, y = yield / frequency;
        // With one coupon left, simple interest over DSC/E of a period is used instead of
        // compounding.
        if (n == 1)
            return (redemption + coupon) / (1 + dsc / e * y) - coupon * a / e;
        // The redemption and each remaining coupon are discounted at the per-period yield, with
        // exponents shifted by DSC/E for the part-period before the next coupon. The accrued
        // coupon*A/E is subtracted at the end. A rate of 6% with frequency 2 gives a coupon of 3
        // per 100.
        double price = redemption / Math.pow(1 + y, n - 1 + dsc / e);
        for (int k = 1; k <= n; k++)
            price += coupon / Math.pow(1 + y, k - 1 + dsc / e);
        return price - coupon * a / e;
    }

    private static double duration(double[] c, double rate, double yield, int frequency) {
        double n = c[0], e = c[2], dsc = c[3];
        double coupon = 100 * rate / frequency, y = 1 + yield / frequency;
        double weighted = 0, total = 0;
        for (int k = 1; k <= n; k++) {
            // Each discounted cash flow is weighted by its time in periods, and the last flow adds
            // 100 repaid. Dividing by the total and by frequency turns the result into years.
            double t = k - 1 + dsc / e;
            double flow = (k == n ? coupon + 100 : coupon) / Math.pow(y, t);
            weighted += t * flow;
            total += flow;
        }
        return weighted / total / frequency;
    }

    /** The rate at which price(rate) is the target (Newton's method from the guess, then halving). */
    private static double solve(java.util.function.DoubleUnaryOperator price, double target, double guess) {
        double x = guess;
        // Newton steps use a central-difference slope with step 1e-7. The loop stops when the
        // price is within 1e-10 of the target or a step moves less than 1e-12. After 100 steps, or
        // on a zero or NaN slope, it falls back to bisection.
        for (int k = 0; k < 100; k++) {
            double f = price.applyAsDouble(x) - target;
            if (Math.abs(f) < 1e-10)
                return x;
            double h = 1e-7;
            double slope = (price.applyAsDouble(x + h) - price.applyAsDouble(x - h)) / (2 * h);
            if (slope == 0 || Double.isNaN(slope))
                break;
            double next = x - f / slope;
            // A NaN step or one at or below -0.99 is replaced by the midpoint of x and -0.99,
            // which keeps the rate above -99%.
            if (Double.isNaN(next) || next <= -0.99)
                next = (x - 0.99) / 2;
            if (Math.abs(next - x) < 1e-12)
                return next;
            x = next;
        }
        // Bisection on -0.99 to 10 expects the price to fall as the rate rises: a price above the
        // target moves the low end up. After 200 halvings the result must still price within 1e-6
        // of the target, or it is Err.NUM.
        double lo = -0.99, hi = 10;
        for (int k = 0; k < 200; k++) {
            double mid = (lo + hi) / 2;
            if ((price.applyAsDouble(mid) - target) > 0)
                lo = mid;
            else
                hi = mid;
        }
        double result = (lo + hi) / 2;
        if (Math.abs(price.applyAsDouble(result) - target) > 1e-6)
            throw new Fail(Err.NUM);
        return result;
    }

    // ---- securities

    private static Object securities(Evaluator ev, String name, Object[] a, int row, int column) {
        switch (name) {
            case "COUPPCD":
            case "COUPNCD":
            case "COUPNUM":
            case "COUPDAYBS":
            case "COUPDAYS":
            case "COUPDAYSNC": {
                // All six coupon functions share one coupon() call and pick one element of its
                // result.
                double[] c = coupon(date(ev, a, 0, row, column), date(ev, a, 1, row, column), frequency(ev, a, 2, row, column),
                        basis(ev, a, 3, row, column));
                switch (name) {
                    case "COUPPCD":
                        return c[4];
                    case "COUPNCD":
                        return c[5];
                    case "COUPNUM":
                        return c[0];
                    case "COUPDAYBS":
                        return c[1];
                    case "COUPDAYS":
                        return c[2];
                    default:
                        return c[3];
                }
            }
            case "PRICE": {
                double rate = n(ev, a, 2, row, column), yield = n(ev, a, 3, row, column), redemption = n(ev, a, 4, row, column);
                int f = frequency(ev, a, 5, row, column);
                // A negative rate or yield, or a redemption that isn't positive, is Err.NUM. The
                // dates and the basis are read only after this check.
                if (rate < 0 || yield < 0 || redemption <= 0)
                    return Err.NUM;
                return price(coupon(date(ev, a, 0, row, column), date(ev, a, 1, row, column), f, basis(ev, a, 6, row, column)), rate, yield, redemption, f);
            }
            case "YIELD": {
                double rate = n(ev, a, 2, row, column), pr = n(ev, a, 3, row, column), redemption = n(ev, a, 4, row, column);
                int f = frequency(ev, a, 5, row, column);
                if (rate < 0 || pr <= 0 || redemption <= 0)
                    return Err.NUM;
                double[] c = coupon(date(ev, a, 0, row, column), date(ev, a, 1, row, column), f, basis(ev, a, 6, row, column));
                // With one coupon left, the yield has a closed form: the gain from price plus
                // accrued interest up to redemption plus the final coupon, annualised over the E -
                // A days left in the period.
                if (c[0] == 1) {
                    double accrued = c[1] / c[2] * rate / f;
                    double dsr = c[2] - c[1];
                    return ((redemption / 100 + rate / f) - (pr / 100 + accrued)) / (pr / 100 + accrued) * f * c[2] / dsr;
                }
                // Otherwise the price formula is inverted by solve, starting from the coupon rate,
                // or from 5% when the rate is zero.
                return solve(y -> price(c, rate, y, redemption, f), pr, rate > 0 ? rate : 0.05);
            }
            case "DURATION":
            case "MDURATION": {
                double rate = n(ev, a, 2, row, column), yield = n(ev, a, 3, row, column);
                int f = frequency(ev, a, 4, row, column);
                if (rate < 0 || yield < 0)
                    return Err.NUM;
                double d = duration(coupon(date(ev, a, 0, row, column), date(ev, a, 1, row, column), f, basis(ev, a, 5, row, column)), rate, yield, f);
                // The modified duration divides the duration by 1 + yield/frequency.
                return name.equals("DURATION") ? d : d / (1 + yield / f);
            }
            case "ACCRINT": {
                double issue = date(ev, a, 0, row, column), first = date(ev, a, 1, row, column), settlement = date(ev, a, 2, row, column);
                // Par defaults to 1000 when omitted or missing.
                double rate = n(ev, a, 3, row, column), par = a.length > 4 && a[4] != MISSING ? n(ev, a, 4, row, column) : 1000;
                // The frequency is read only so that an out-of-range value gives Err.NUM; the
                // accrual itself doesn't use it.
                frequency(ev, a, 5, row, column);
                int basis = basis(ev, a, 6, row, column);
                // The calculation method defaults to true, meaning interest accrues from issue.
                // With false and a settlement after the first interest date, accrual starts at
                // that date instead.
                boolean fromIssue = a.length <= 7 || a[7] == MISSING || bool(s(ev, a, 7, row, column));
                if (rate <= 0 || par <= 0 || issue >= settlement)
                    return Err.NUM;
                double start = !fromIssue && settlement > first ? first : issue;
                // For example, par 1000 at 10% over half a year under basis 0 gives 1000 * 0.1 *
                // 0.5 = 50.
                return par * rate * yearFrac(start, settlement, basis);
            }
            case "ACCRINTM": {
                double issue = date(ev, a, 0, row, column), settlement = date(ev, a, 1, row, column);
                double rate = n(ev, a, 2, row, column), par = a.length > 3 && a[3] != MISSING ? n(ev, a, 3, row, column) : 1000;
                if (rate <= 0 || par <= 0 || issue >= settlement)
                    return Err.NUM;
                return par * rate * yearFrac(issue, settlement, basis(ev, a, 4, row, column));
            }
            case "DISC":
            case "INTRATE":
            case "RECEIVED":
            case "PRICEDISC":
            case "YIELDDISC": {
                double settlement = date(ev, a, 0, row, column), maturity = date(ev, a, 1, row, column);
                double x = n(ev, a, 2, row, column), y = n(ev, a, 3, row, column);
                check(settlement, maturity);
                if (x <= 0 || y <= 0)
                    return Err.NUM;
                // x and y are read as price and redemption for DISC and INTRATE, and as investment
                // and discount for RECEIVED. As a worked case, DISC with price 97, redemption 100
                // and half a year gives (100-97)/100/0.5 = 0.06.
                double t = yearFrac(settlement, maturity, basis(ev, a, 4, row, column));
                switch (name) {
                    case "DISC":
                        return (y - x) / y / t;
                    case "INTRATE":
                        return (y - x) / x / t;
                    case "RECEIVED":
                        // The discount must leave a positive factor; y*t of 1 or more is Err.NUM.
                        return 1 - y * t <= 0 ? Err.NUM : (Object) (x / (1 - y * t));
                    case "PRICEDISC":
                        return y - x * y * t;
                    default:
                        return (y - x) / x / t;
                }
            }
            case "PRICEMAT":
            case "YIELDMAT": {
                double settlement = date(ev, a, 0, row, column), maturity = date(ev, a, 1, row, column), issue = date(ev, a, 2, row, column);
                double rate = n(ev, a, 3, row, column), x = n(ev, a, 4, row, column);
                int basis = basis(ev, a, 5, row, column);
                check(settlement, maturity);
                if (rate < 0 || x < 0)
                    return Err.NUM;
                // All three fractions share the year length measured from issue to maturity: DIM
                // runs from issue to maturity, A from issue to settlement and DSM from settlement
                // to maturity.
                double year = yearDays(issue, maturity, basis);
                double dim = days(issue, maturity, basis) / year, ai = days(issue, settlement, basis) / year, dsm = days(settlement, maturity, basis) / year;
                // PRICEMAT takes 100 plus all interest since issue, discounts it with simple
                // interest over DSM, and subtracts the interest already accrued. YIELDMAT solves
                // the same relation for the rate in closed form.
                if (name.equals("PRICEMAT"))
                    return (100 + dim * rate * 100) / (1 + dsm * x) - ai * rate * 100;
                return ((1 + dim * rate) - (x / 100 + ai * rate)) / (x / 100 + ai * rate) / dsm;
            }
            case "TBILLPRICE":
            case "TBILLYIELD":
            case "TBILLEQ": {
                double settlement = date(ev, a, 0, row, column), maturity = date(ev, a, 1, row, column), x = n(ev, a, 2, row, column);
                check(settlement, maturity);
                // T-bills count actual days on a 360-day year and may run for at most 365 days.
                double dsm = maturity - settlement;
                if (dsm > 365 || x <= 0)
                    return Err.NUM;
                if (name.equals("TBILLPRICE"))
                    return 100 * (1 - x * dsm / 360);
                if (name.equals("TBILLYIELD"))
                    return (100 - x) / x * 360 / dsm;
                // Up to 182 days the bond-equivalent yield is simple. Longer bills take the root
                // of a quadratic built from the price and t = DSM/365.
                if (dsm <= 182)
                    return 365 * x / (360 - x * dsm);
                double price = 100 * (1 - x * dsm / 360), t = dsm / 365;
                return (-t + Math.sqrt(t * t - (2 * t - 1) * (1 - 100 / price))) / (t - 0.5);
            }
            case "ODDLPRICE":
            case "ODDLYIELD": {
                double settlement = date(ev, a, 0, row, column), maturity = date(ev, a, 1, row, column), last = date(ev, a, 2, row, column);
                double rate = n(ev, a, 3, row, column), x = n(ev, a, 4, row, column), redemption = n(ev, a, 5, row, column);
                int f = frequency(ev, a, 6, row, column), basis = basis(ev, a, 7, row, column);
                check(settlement, maturity);
                // The last coupon date may not come after settlement.
                if (last > settlement || rate < 0 || x < 0 || redemption <= 0)
                    return Err.NUM;
                // NL is the regular period: for basis 1, the actual days of the period starting at
                // the last coupon; otherwise 365 or 360 divided by frequency. DC, A and DSC use
                // days() for every basis.
                double nl = basis == 1 ? couponPeriodDays(last, f) : basis == 3 ? 365.0 / f : 360.0 / f;
                double dc = days(last, maturity, basis), ai = days(last, settlement, basis), dsc = days(settlement, maturity, basis);
                double coupon = 100 * rate / f;
                if (name.equals("ODDLPRICE"))
                    return (redemption + dc / nl * coupon) / (1 + dsc / nl * x / f) - ai / nl * coupon;
                // ODDLYIELD solves the ODDLPRICE relation for the yield in closed form, without
                // iterating.
                return ((redemption + dc / nl * coupon) - (x + ai / nl * coupon)) / (x + ai / nl * coupon) * f * nl / dsc;
            }
            case "ODDFPRICE":
            case "ODDFYIELD": {
                double settlement = date(ev, a, 0, row, column), maturity = date(ev, a, 1, row, column);
                double issue = date(ev, a, 2, row, column), first = date(ev, a, 3, row, column);
                double rate = n(ev, a, 4, row, column), x = n(ev, a, 5, row, column), redemption = n(ev, a, 6, row, column);
                int f = frequency(ev, a, 7, row, column), basis = basis(ev, a, 8, row, column);
                // The dates must be strictly ordered as issue, settlement, first coupon, maturity.
                if (!(issue < settlement && settlement < first && first < maturity) || rate < 0 || x < 0 || redemption <= 0)
                    return Err.NUM;
                if (name.equals("ODDFPRICE"))
                    return oddFirstPrice(settlement, maturity, issue, first, rate, x, redemption, f, basis);
                // ODDFYIELD inverts ODDFPRICE with solve. Here x is the price and is the target.
                return solve(y -> oddFirstPrice(settlement, maturity, issue, first, rate, y, redemption, f, basis), x, rate > 0 ? rate : 0.05);
            }
            case "AMORLINC":
            case "AMORDEGRC":
                return amortisation(name.equals("AMORDEGRC"), n(ev, a, 0, row, column), date(ev, a, 1, row, column), date(ev, a, 2, row, column),
                        n(ev, a, 3, row, column), (int) n(ev, a, 4, row, column), n(ev, a, 5, row, column), basis(ev, a, 6, row, column));
            default:
                // Names that no branch here or in call knows give Err.NAME.
                return Err.NAME;
        }
    }

    /** The days of the regular coupon period that starts on the date. */
    private static double couponPeriodDays(double start, int frequency) {
        Calendar c = cal(start);
        // Calendar.add clamps the day to the target month, so 31 Aug plus 6 months is the last day
        // of February. The result is a whole number of days.
        c.add(Calendar.MONTH, 12 / frequency);
        return Math.floor(Functions.serial(c)) - start;
    }

    /** The price of a security whose first period is short (it runs from issue to the first coupon). */
    private static double oddFirstPrice(double settlement, double maturity, double issue, double first, double rate,
            double yield, double redemption, int frequency, int basis) {
        // For basis 1, E is the regular period that ends at the first coupon, found by stepping
        // one period back from it.
        double e = basis == 1 ? first - couponBefore(first, frequency, 1) : basis == 3 ? 365.0 / frequency : 360.0 / frequency;
        double dfc = days(issue, first, basis), dsc = days(settlement, first, basis), ai = days(issue, settlement, basis);
        // n is found by couponCount as if settlement were on the first coupon date.
        int n = couponCount(first, maturity, frequency);
        double coupon = 100 * rate / frequency, y = 1 + yield / frequency;
        // The redemption and the regular coupons are discounted back to settlement through the
        // extra DSC/E exponent. The odd first coupon is prorated by DFC/E, and accrued interest
        // AI/E of a coupon is subtracted at the end.
        double price = redemption / Math.pow(y, n + dsc / e) + coupon * dfc / e / Math.pow(y, dsc / e);
        for (int k = 1; k <= n; k++)
            price += coupon / Math.pow(y, k + dsc / e);
        return price - coupon * ai / e;
    }

    /** French depreciation of the period: linear (AMORLINC) or degressive with the life's coefficient (AMORDEGRC). */
    private static Object amortisation(boolean degressive, double cost, double purchased, double firstPeriod, double salvage,
            int period, double rate, int basis) {
        if (cost < 0 || salvage < 0 || salvage > cost || period < 0 || rate <= 0 || purchased > firstPeriod)
            return Err.NUM;
        double first = yearFrac(purchased, firstPeriod, basis);
        if (!degressive) {
            double full = cost * rate;
            double firstDepreciation = first * full;
            // This is how many whole full-rate periods fit into what is left after the first
            // period, truncated. With cost 1000, rate 0.3, salvage 100 and a first fraction of
            // 0.5, full is 300 and the first period is 150. So (900-150)/300 = 2.5 gives 2, period
            // 3 gets 900-600-150 = 150, and later periods get 0.
            int fullPeriods = (int) ((cost - salvage - firstDepreciation) / full);
            if (period == 0)
                return Math.min(firstDepreciation, cost - salvage);
            if (period <= fullPeriods)
                return full;
            if (period == fullPeriods + 1)
                return Math.max(0, cost - salvage - full * fullPeriods - firstDepreciation);
            return 0.0;
        }
        double life = 1 / rate;
        // The coefficient depends on the useful life 1/rate: 1 below 3 years, 1.5 below 5, 2 up to
        // 6, and 2.5 above that. So rate 0.25, a 4-year life, becomes 0.375.
        double coefficient = life < 3 ? 1 : life < 5 ? 1.5 : life <= 6 ? 2 : 2.5;
        rate *= coefficient;
        // Every period's amount is rounded to a whole number with Math.round.
        double depreciation = Math.round(first * rate * cost);
        if (period == 0)
            return depreciation;
        cost -= depreciation;
        double rest = cost - salvage;
        // Each later period takes the rounded rate times the remaining value. At the first period
        // where the remaining depreciable amount would go negative, that period gets half the
        // remaining value if it is the one asked for, and 0 is returned for any later period.
        for (int k = 1; k <= period; k++) {
            depreciation = Math.round(rate * cost);
            rest -= depreciation;
            if (rest < 0)
                return k == period ? (double) Math.round(cost * 0.5) : 0.0;
            cost -= depreciation;
        }
        return depreciation;
    }
}
