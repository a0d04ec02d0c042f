/*
 * Formats a double for formula text: NaN and infinities give #NUM!, whole values below 1e15 in
 * size print as integers, and other values get 15 significant digits, in exponent form when their
 * size is at least 1e15 or below 1e-9.
 */
package org.apache.poi.hssf.record.formula;

import java.math.BigDecimal;

/**
 * Numbers as formulas and general-format cells show them: up to 15 significant digits, no trailing zeros.
 */
public final class NumberText {

    private NumberText() {
    }

    public static String format(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return "#NUM!";
        if (value == Math.rint(value) && Math.abs(value) < 1e15)
            return Long.toString((long) value);
        BigDecimal d = new BigDecimal(value).round(new java.math.MathContext(15));
        String text = d.stripTrailingZeros().toPlainString();
        double abs = Math.abs(value);
        if (abs >= 1e15 || abs < 1e-9) {
            String sci = String.format(java.util.Locale.ROOT, "%.14E", value);
            int e = sci.indexOf('E');
            String mantissa = sci.substring(0, e).replaceAll("0+$", "").replaceAll("\\.$", "");
            int exp = Integer.parseInt(sci.substring(e + 1));
            // For 1.5e20 the %.14E text 1.50000000000000E+20 loses its trailing zeros and point,
            // giving 1.5E+20; a one-digit exponent gets a leading zero.
            return mantissa + "E" + (exp < 0 ? "-" : "+") + (Math.abs(exp) < 10 ? "0" : "") + Math.abs(exp);
        }
        return text;
    }
}
