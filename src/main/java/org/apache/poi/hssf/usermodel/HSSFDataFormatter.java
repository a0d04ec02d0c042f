/*
 * Turns a double and an Excel-style number format into display text, and wraps that for cells and
 * for java.text.Format. format() splits the format into sections, picks one by a bracketed
 * condition or by the value's sign, and sends it to general(), date() or number(). number()
 * separates literal text from the digit pattern, and numberPart() then chooses fraction(),
 * scientific notation or fixed(). The static helpers share no state except the constant US month
 * and weekday name tables, so any call order works.
 */
package org.apache.poi.hssf.usermodel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.poi.hssf.record.formula.NumberText;

/**
 * Shows cell values as their number formats tell: sections for positive, negative, zero and text
 * values, digits (0 # ?), grouping, decimals, percent, scientific notation, fractions, dates and
 * times, literal text; colours, conditions and locales in brackets are read and left out.
 */
public class HSSFDataFormatter {

    /** Whether the cell is a number (or a formula's number) with a date or time format. */
    public static boolean a(HSSFCell cell, HSSFDataFormat formats) {
        // Only numeric cells can be dates; null and every other type answer false without looking
        // at a format.
        if (cell == null || cell.o() != HSSFCell.NUMERIC)
            return false;
        // A negative index from n() is replaced by 0, and the built-in format at 0 is General,
        // which isDate rejects.
        String format = formats.a(cell.n() < 0 ? 0 : cell.a.c(cell.n()).c());
        return format != null && HSSFDataFormat.isDate(format);
    }

    /** Whether the cell is a number whose format shows what a plain number pattern can't: fractions or text. */
    public static boolean b(HSSFCell cell, HSSFDataFormat formats) {
        if (cell == null || cell.o() != HSSFCell.NUMERIC)
            return false;
        String format = formats.a(cell.a.c(cell.n()).c());
        if (format == null)
            return false;
        // Brackets are stripped first, so colours or conditions such as [Red] cannot hide or fake
        // the test. "# ?/?" matches through "?/", "#/" catches "#/100", and a lone "@" is the
        // text-only format.
        String f = strip(format);
        return f.contains("?/") || f.contains("/?") || f.contains("#/") || f.trim().equals("@");
    }

    /** The cell's value as its format shows it. */
    public String a(HSSFCell cell) {
        if (cell == null)
            return "";
        // Non-numeric cells skip formatting and return r() as it is; only numbers go through
        // format().
        if (cell.o() != HSSFCell.NUMERIC)
            return cell.r();
        return format(cell.h(), StyleReader.b(cell.m()), cell.i());
    }

    /** The cell's date or time value as its format shows it. */
    public String b(HSSFCell cell) {
        // Date cells take the same path as other numbers, because format() itself detects a date
        // section.
        return a(cell);
    }

    /** The cell's value in the General format. */
    public String c(HSSFCell cell) {
        if (cell == null)
            return "";
        if (cell.o() != HSSFCell.NUMERIC)
            return cell.r();
        // The cell's own format is ignored here; the number always goes through general().
        return general(cell.h());
    }

    /** A Format that shows numbers as the pattern (the format of the index) tells. */
    public Format a(double value, int formatIndex, String pattern, boolean date1904Unused) {
        // An explicit pattern wins. Otherwise the built-in format of the index is used, which may
        // be null, and format() then falls back to General.
        final String format = pattern != null ? pattern : HSSFDataFormat.builtIn(formatIndex);
        return new Format() {
            @Override
            public StringBuffer format(Object obj, StringBuffer to, FieldPosition pos) {
                // Anything that is not a Number formats as 0, and the 1904 flag passed on is
                // always false.
                double v = obj instanceof Number ? ((Number) obj).doubleValue() : 0;
                return to.append(HSSFDataFormatter.format(v, format, false));
            }

            @Override
            public Object parseObject(String source, ParsePosition pos) {
                // Parsing is not supported: it always returns null, so this Format only formats.
                return null;
            }
        };
    }

    // ---- formatting

    /** A number in the General format: up to eleven characters, scientific when very large or small. */
    public static String general(double v) {
        // Zero returns early, which also keeps log10(0) out of the digit count below.
        if (v == 0)
            return "0";
        double abs = Math.abs(v);
        // 1.23456789e12 rounds to six significant digits, and "%.5E" gives "1.23457E+12". The
        // mantissa is trimmed, and the exponent is rebuilt with a sign and at least two digits.
        // For 2.5e-10 this yields "2.5E-10".
        if (abs >= 1e11 || abs < 1e-9) {
            BigDecimal d = new BigDecimal(v).round(new java.math.MathContext(6, RoundingMode.HALF_UP));
            String s = String.format(Locale.US, "%.5E", d.doubleValue());
            String mantissa = s.substring(0, s.indexOf('E'));
            String exp = s.substring(s.indexOf('E') + 1);
            // Trailing zeros and then a bare point are removed, so "1.00000" becomes "1".
            mantissa = mantissa.contains(".") ? mantissa.replaceAll("0+$", "").replaceAll("\\.$", "") : mantissa;
            int e = Integer.parseInt(exp);
            return mantissa + "E" + (e < 0 ? "-" : "+") + (Math.abs(e) < 10 ? "0" : "") + Math.abs(e);
        }
        // up to eleven characters: the whole part's digits, the point and the decimals that fit
        int whole = abs >= 1 ? (int) Math.floor(Math.log10(abs)) + 1 : 1;
        // 12345.678 has five whole digits, which leaves five decimals: 12345.67800 strips to
        // "12345.678", eleven characters. A value below 1 counts one whole digit, so nine decimals
        // are kept. An 11-digit value gives -1, which the clamp below turns into scale 0.
        int digits = 10 - whole;
        BigDecimal d = new BigDecimal(v).setScale(Math.max(0, Math.min(digits, 15)), RoundingMode.HALF_UP).stripTrailingZeros();
        // toPlainString keeps stripped whole numbers out of scientific form: 1000 stays "1000",
        // not "1E+3".
        String s = d.toPlainString();
        return s;
    }

    /** The value as the format tells (the format's text section for none). */
    public static String format(double v, String format, boolean date1904) {
        // A null, empty or General format goes straight to general().
        if (format == null || format.equalsIgnoreCase("General") || format.isEmpty())
            return general(v);
        List<String> sections = sections(format);
        String section;
        boolean negativeSection = false;
        // conditions such as [>100] pick the section
        String chosen = null;
        // The first section whose leading bracket condition holds is used. With "[>100]0;0.00" and
        // 150, the section "[>100]0" is chosen.
        for (String s : sections) {
            String cond = condition(s);
            if (cond != null && test(cond, v)) {
                chosen = s;
                negativeSection = v < 0;
                break;
            }
        }
        // A negative value in a chosen section is shown as its absolute value, so any minus must
        // come from that section's literal text.
        if (chosen != null) {
            section = chosen;
            if (negativeSection)
                v = Math.abs(v);
        } else if (v > 0 || sections.size() == 1) {
            section = sections.get(0);
        } else if (v < 0) {
            if (sections.size() >= 2) {
                section = sections.get(1);
                v = -v;
            } else {
                section = sections.get(0);
            }
        } else {
            section = sections.size() >= 3 ? sections.get(2) : sections.get(0);
        }
        // A section that is only General, perhaps with spaces around it, is handed to
        // literalAround. Date sections are tested with their brackets, so [h] still counts as a
        // date.
        String plain = strip(section);
        if (plain.trim().equalsIgnoreCase("General"))
            return literalAround(section, general(v));
        if (HSSFDataFormat.isDate(section))
            return date(v, section);
        return number(v, section);
    }

    /** Splits a format at its section separators (outside quotes). */
    static List<String> sections(String format) {
        // A quote toggles quoting, and a backslash outside quotes keeps the next character, so an
        // escaped ';' does not split. The list always has at least one entry. "0;;" gives ["0",
        // "", ""], and an empty section formats to an empty string.
        List<String> list = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c == '"')
                quoted = !quoted;
            if (!quoted && c == '\\' && i + 1 < format.length()) {
                cur.append(c).append(format.charAt(++i));
                continue;
            }
            if (!quoted && c == ';') {
                list.add(cur.toString());
                cur.setLength(0);
                continue;
            }
            cur.append(c);
        }
        list.add(cur.toString());
        return list;
    }

    /**
     * Only bracket groups at the very start are scanned, and the first one opening with <, > or =
     * is returned. "[Red][<0]0" gives "<0", while a bracket after other text is never read as a
     * condition.
     */
    private static String condition(String section) {
        int i = 0;
        while (i < section.length() && section.charAt(i) == '[') {
            int end = section.indexOf(']', i);
            if (end < 0)
                break;
            String inside = section.substring(i + 1, end);
            if (!inside.isEmpty() && "<>=".indexOf(inside.charAt(0)) >= 0)
                return inside;
            i = end + 1;
        }
        return null;
    }

    private static boolean test(String cond, double v) {
        // Two-character operators are checked first, so "<=5" is not read as "<" followed by "=5".
        String op = cond.startsWith("<=") || cond.startsWith(">=") || cond.startsWith("<>") ? cond.substring(0, 2) : cond.substring(0, 1);
        double x;
        try {
            // An unparseable bound makes the test false, and that section is then never chosen by
            // its condition.
            x = Double.parseDouble(cond.substring(op.length()).trim());
        } catch (NumberFormatException e) {
            return false;
        }
        switch (op) {
            case "<": return v < x;
            case "<=": return v <= x;
            case ">": return v > x;
            case ">=": return v >= x;
            case "<>": return v != x;
            // The default branch covers "=", the only operator left.
            default: return v == x;
        }
    }

    /** The format without bracketed parts (colours, conditions, locales; [h] [m] [s] kept). */
    static String strip(String section) {
        // Quoted text is copied untouched, brackets included. [h], [mm] and [ss] are kept because
        // date() reads them as elapsed time. "[Red]#,##0" becomes "#,##0", and a '[' with no ']'
        // stays as a plain character.
        StringBuilder out = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < section.length(); i++) {
            char c = section.charAt(i);
            if (c == '"')
                quoted = !quoted;
            if (!quoted && c == '[') {
                int end = section.indexOf(']', i);
                if (end > 0) {
                    String inside = section.substring(i + 1, end).toLowerCase(Locale.ROOT);
                    if (inside.matches("h+|m+|s+"))
                        out.append(section, i, end + 1);
                    i = end;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    /** Literal text of a section around a value put in for the General part. */
    private static String literalAround(String section, String value) {
        // The caller has already checked that the stripped section trims to "General", so at is
        // never negative. The pieces around it are only the surrounding spaces: " General " shows
        // 1.5 as " 1.5 ".
        String plain = strip(section);
        int at = plain.toLowerCase(Locale.ROOT).indexOf("general");
        return literals(plain.substring(0, at)) + value + literals(plain.substring(at + 7));
    }

    /** The literal characters of a piece of format. */
    private static String literals(String s) {
        // A quote copies its text without the marks, and an unclosed quote runs to the end. A
        // backslash yields the next character, "_x" gives one space in place of x's width, and
        // "*x" fill is dropped. A lone trailing '_' or '*' is kept as it is.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                int end = s.indexOf('"', i + 1);
                if (end < 0)
                    end = s.length();
                out.append(s, i + 1, end);
                i = end;
            } else if (c == '\\' && i + 1 < s.length()) {
                out.append(s.charAt(++i));
            } else if (c == '_' && i + 1 < s.length()) {
                out.append(' ');
                i++;
            } else if (c == '*' && i + 1 < s.length()) {
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    // ---- numbers

    private static String number(double v, String section) {
        // Literal text before the first pattern character becomes its own part. Literal text
        // between pattern characters goes into the pattern, wrapped in ' quotes for fixed() or raw
        // once a '/' is present. Text after the pattern becomes a trailing part. "\"$\"#,##0.00\"
        // USD\"" shows 1234.5 as "$1,234.50 USD".
        String f = strip(section);
        // the parts: literal text and the number pattern (0 # ? , . % E)
        StringBuilder pattern = new StringBuilder();
        List<Object> parts = new ArrayList<>(); // String literals and the marker Boolean.TRUE for the number
        StringBuilder lit = new StringBuilder();
        boolean numberAdded = false;
        boolean percent = false;
        for (int i = 0; i < f.length(); i++) {
            char c = f.charAt(i);
            if (c == '"') {
                int end = f.indexOf('"', i + 1);
                if (end < 0)
                    end = f.length();
                lit.append(f, i + 1, end);
                i = end;
            } else if (c == '\\' && i + 1 < f.length()) {
                lit.append(f.charAt(++i));
            } else if (c == '_' && i + 1 < f.length()) {
                lit.append(' ');
                i++;
            } else if (c == '*' && i + 1 < f.length()) {
                i++;
            } else if (c == '@') {
                // An '@' in a numeric section inserts the value's text from NumberText.format as
                // literal text.
                lit.append(NumberText.format(v));
            } else if ("0#?.,/".indexOf(c) >= 0 || (c == 'E' || c == 'e') && pattern.length() > 0
                    || (c == '+' || c == '-') && pattern.length() > 0 && (pattern.charAt(pattern.length() - 1) == 'E' || pattern.charAt(pattern.length() - 1) == 'e')
                    || Character.isDigit(c) && pattern.indexOf("/") >= 0) {
                if (!numberAdded) {
                    if (lit.length() > 0) {
                        parts.add(lit.toString());
                        lit.setLength(0);
                    }
                    parts.add(Boolean.TRUE);
                    numberAdded = true;
                } else if (lit.length() > 0 && pattern.indexOf("/") < 0) {
                    // literal text between digits (such as 000-0000) stays in the pattern
                    pattern.append('\'').append(lit.toString().replace("'", "''")).append('\'');
                    lit.setLength(0);
                } else if (lit.length() > 0) {
                    pattern.append(lit);
                    lit.setLength(0);
                }
                pattern.append(c);
            } else {
                // '%' stays literal text but scales the value by 100 below, so "0.0%" shows 0.125
                // as "12.5%".
                if (c == '%')
                    percent = true;
                lit.append(c);
            }
        }
        if (lit.length() > 0)
            parts.add(lit.toString());
        if (percent)
            v *= 100;
        String numberText = numberPart(v, pattern.toString());
        // a minus goes before any literal text ahead of the number
        String sign = numberText.startsWith("-") && !parts.isEmpty() && parts.get(0) != Boolean.TRUE ? "-" : "";
        if (!sign.isEmpty())
            numberText = numberText.substring(1);
        StringBuilder out = new StringBuilder(sign);
        for (Object p : parts)
            out.append(p == Boolean.TRUE ? numberText : (String) p);
        // With neither pattern nor literal text, the result is empty, since numberPart returns ""
        // for an empty pattern.
        if (!numberAdded && parts.isEmpty())
            return numberText;
        return out.toString();
    }

    private static String numberPart(double v, String pattern) {
        // An empty pattern, as in a text-only section such as "\"N/A\"", yields no digits.
        if (pattern.isEmpty())
            return "";
        if (pattern.indexOf('/') >= 0)
            return fraction(v, pattern);
        // Scientific notation: "0.00E+00" with 12345 gives exponent 4, mantissa 1.2345 and then
        // "1.23E+04". Engineering "##0.0E+0" has three whole places starting with '#', so the
        // exponent drops to a multiple of 3, giving "12.3E+3". The exponent's sign is always
        // printed when negative, but positive ones show '+' only when the pattern has it.
        int e = Math.max(pattern.indexOf('E'), pattern.indexOf('e'));
        if (e >= 0) {
            String mantissaPattern = pattern.substring(0, e);
            String expPattern = pattern.substring(e + 1);
            boolean plus = expPattern.startsWith("+");
            if (expPattern.startsWith("+") || expPattern.startsWith("-"))
                expPattern = expPattern.substring(1);
            int intDigits = 0;
            for (char ch : mantissaPattern.substring(0, mantissaPattern.indexOf('.') < 0 ? mantissaPattern.length() : mantissaPattern.indexOf('.')).toCharArray())
                if (ch == '0' || ch == '#' || ch == '?')
                    intDigits++;
            int exp = v == 0 ? 0 : (int) Math.floor(Math.log10(Math.abs(v)));
            int step = Math.max(1, intDigits);
            if (intDigits > 1 && mantissaPattern.startsWith("#"))
                exp = (int) Math.floor((double) exp / step) * step;
            else
                exp = exp - (Math.max(1, intDigits) - 1);
            double mantissa = v / Math.pow(10, exp);
            String m = fixed(mantissa, mantissaPattern);
            // Rounding can push a one-digit mantissa to 10. 9.996 with "0.00E+00" first gives
            // "10.00", so the exponent rises by one and the result is "1.00E+01".
            if ((m.startsWith("10") || m.startsWith("-10")) && Math.abs(mantissa) < 10 && intDigits <= 1 && fixed(mantissa, mantissaPattern).length() > mantissaPattern.length()) {
                exp++;
                m = fixed(v / Math.pow(10, exp), mantissaPattern);
            }
            // # and ? become 0, so the exponent has at least as many digits as the pattern has
            // places: "00" shows 4 as "04".
            String expText = new java.text.DecimalFormat(expPattern.replace('#', '0').replace('?', '0')).format(Math.abs(exp));
            return m + "E" + (exp < 0 ? "-" : plus ? "+" : "") + expText;
        }
        return fixed(v, pattern);
    }

    /** A number with a pattern of 0 # ? , and . (commas after the digits divide by 1000). */
    private static String fixed(double v, String pattern) {
        // trailing commas scale
        String p = pattern;
        int dot = p.indexOf('.');
        String intPart = dot < 0 ? p : p.substring(0, dot);
        String fracPart = dot < 0 ? "" : p.substring(dot + 1);
        // Each trailing comma divides by 1000. "#,##0," shows 1234567 as 1234.567, which rounds
        // and groups to "1,235". Commas at the end of the whole part scale only when there are no
        // decimals.
        while (intPart.endsWith(",") && fracPart.isEmpty()) {
            v /= 1000;
            intPart = intPart.substring(0, intPart.length() - 1);
        }
        while (fracPart.endsWith(",")) {
            v /= 1000;
            fracPart = fracPart.substring(0, fracPart.length() - 1);
        }
        // Any comma left in the whole part turns on grouping by thousands.
        boolean grouping = intPart.indexOf(',') >= 0;
        int decimals = 0;
        int minDecimals = 0;
        StringBuilder fracLits = new StringBuilder();
        // decimals counts every fraction place, and minDecimals is the position of the last '0'.
        // "0.0#" gives 2 and 1.
        for (char c : fracPart.toCharArray()) {
            if (c == '0' || c == '#' || c == '?') {
                decimals++;
                if (c == '0')
                    minDecimals = decimals;
            }
        }
        boolean negative = v < 0;
        // The exact value of the double is rounded HALF_UP on the absolute value, and the sign is
        // added at the end.
        BigDecimal d = new BigDecimal(Math.abs(v)).setScale(decimals, RoundingMode.HALF_UP);
        String digits = d.toPlainString();
        String whole = digits.contains(".") ? digits.substring(0, digits.indexOf('.')) : digits;
        String frac = digits.contains(".") ? digits.substring(digits.indexOf('.') + 1) : "";
        // the fraction: drop optional trailing zeros (#), pad ? with spaces
        int keep = frac.length();
        // Optional zeros are dropped back to minDecimals, so 1.5 with "0.0#" becomes "1.50" and
        // then "1.5". Each ? place past the kept digits becomes a space, so "0.??" shows "1.5 ".
        while (keep > minDecimals && frac.charAt(keep - 1) == '0')
            keep--;
        StringBuilder fracOut = new StringBuilder(frac.substring(0, keep));
        int k = 0;
        for (char c : fracPart.toCharArray()) {
            if (c == '0' || c == '#' || c == '?') {
                if (k >= keep && c == '?')
                    fracOut.append(' ');
                k++;
            }
        }
        // the whole part: minimum digits from the zeros of the pattern
        int minWhole = 0;
        for (char c : intPart.toCharArray())
            if (c == '0')
                minWhole++;
        // With no '0' in the whole part a zero whole vanishes, so "#.##" shows 0.5 as ".5". Zeros
        // pad the other way, so "000" shows 7 as "007".
        if (whole.equals("0") && minWhole == 0)
            whole = "";
        while (whole.length() < minWhole)
            whole = "0" + whole;
        // Commas are placed every three digits counted from the right: 1234567 becomes
        // "1,234,567".
        if (grouping && whole.length() > 3) {
            StringBuilder g = new StringBuilder();
            for (int i = 0; i < whole.length(); i++) {
                if (i > 0 && (whole.length() - i) % 3 == 0)
                    g.append(',');
                g.append(whole.charAt(i));
            }
            whole = g.toString();
        }
        // literal text inside the whole part ('...' quoted by number())
        if (intPart.indexOf('\'') >= 0)
            whole = inlineLiterals(whole, intPart);
        StringBuilder out = new StringBuilder();
        // The minus appears only when some nonzero digit is shown, so -0.001 with "0.00" gives
        // "0.00", not "-0.00".
        if (negative && (whole.replace("0", "").replace(",", "").length() > 0 || fracOut.toString().trim().replace("0", "").length() > 0))
            out.append('-');
        out.append(whole);
        if (dot >= 0 && (fracOut.length() > 0 || fracPart.isEmpty() && false))
            out.append('.').append(fracOut);
        else if (dot >= 0 && fracPart.replace(",", "").isEmpty())
            out.append('.');
        out.append(fracLits);
        return out.toString();
    }

    /** Puts the digits into a pattern with literal text between digit places (such as 000-0000). */
    private static String inlineLiterals(String digits, String pattern) {
        // The pattern becomes a list of quoted literal pieces plus a null for each digit place.
        // The first place takes any extra digits, so no digit is lost. "000'-'0000" shows 12345678
        // as "1234-5678". Grouping commas are removed first, so the literals alone decide the
        // layout. When digits run out, later places take nothing.
        List<String> pieces = new ArrayList<>();
        int places = 0;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '\'') {
                int end = pattern.indexOf('\'', i + 1);
                pieces.add(pattern.substring(i + 1, end < 0 ? pattern.length() : end));
                i = end < 0 ? pattern.length() : end;
            } else if (c == '0' || c == '#' || c == '?') {
                places++;
                pieces.add(null);
            }
        }
        String d = digits.replace(",", "");
        int extra = Math.max(0, d.length() - places);
        int di = 0;
        boolean first = true;
        for (String piece : pieces) {
            if (piece != null) {
                out.append(piece);
                continue;
            }
            if (first) {
                out.append(d, 0, Math.min(d.length(), extra + 1));
                di = Math.min(d.length(), extra + 1);
                first = false;
            } else if (di < d.length()) {
                out.append(d.charAt(di++));
            }
        }
        return out.toString();
    }

    private static String fraction(double v, String pattern) {
        // The sign is handled apart from the value, so "-" comes before any whole number.
        boolean negative = v < 0;
        v = Math.abs(v);
        int slash = pattern.indexOf('/');
        String left = pattern.substring(0, slash).trim();
        String right = pattern.substring(slash + 1).trim();
        boolean hasWhole = left.contains(" ") || left.replaceAll("[^0#?]", "").length() > right.replaceAll("[^0-9#?]", "").length() && left.contains("#");
        String numeratorPattern = left.contains(" ") ? left.substring(left.lastIndexOf(' ') + 1) : left;
        // A whole part is shown only when the text left of the slash has a space, as in "# ?/?".
        hasWhole = left.contains(" ");
        long whole = hasWhole ? (long) Math.floor(v) : 0;
        double rest = v - whole;
        long num, den;
        // A numeric denominator is fixed, so "# ?/8" shows 2.75 as "2 6/8". Otherwise every
        // denominator up to 9, 99 and so on (one 9 per place) is tried. A candidate replaces the
        // best only when it is better by more than 1e-12, so ties keep the smallest denominator:
        // 0.75 gives 3/4.
        if (right.matches("\\d+")) {
            den = Long.parseLong(right);
            num = Math.round(rest * den);
        } else {
            int maxDen = (int) Math.pow(10, Math.max(1, right.length())) - 1;
            long[] best = {Math.round(rest), 1};
            double bestErr = Math.abs(rest - best[0]);
            for (int d = 1; d <= maxDen; d++) {
                long nn = Math.round(rest * d);
                double err = Math.abs(rest - (double) nn / d);
                if (err < bestErr - 1e-12) {
                    bestErr = err;
                    best = new long[]{nn, d};
                }
            }
            num = best[0];
            den = best[1];
        }
        // A fraction that rounds to a whole unit carries over: 2.98 with "# ?/?" becomes 3 with no
        // fraction, shown as "3".
        if (hasWhole && num == den) {
            whole++;
            num = 0;
        }
        StringBuilder out = new StringBuilder();
        if (negative)
            out.append('-');
        // A zero whole with a nonzero numerator prints only the fraction, so 0.5 gives "1/2". A
        // zero numerator prints only the whole, even when it is 0.
        if (hasWhole) {
            if (whole != 0 || num == 0)
                out.append(whole);
            if (num != 0)
                out.append(whole != 0 ? " " : "").append(num).append('/').append(den);
        } else {
            // Without a whole part the whole value goes into the numerator: "?/?" shows 2.75 as
            // "11/4".
            out.append(num).append('/').append(den);
        }
        return out.toString();
    }

    // ---- dates and times

    private static final String[] MONTHS = new DateFormatSymbols(Locale.US).getMonths();
    /**
     * The names are fixed to US English, whatever the default locale. The weekday arrays are
     * indexed by Calendar.DAY_OF_WEEK, with an empty entry at 0.
     */
    private static final String[] SHORT_MONTHS = new DateFormatSymbols(Locale.US).getShortMonths();
    private static final String[] DAYS = new DateFormatSymbols(Locale.US).getWeekdays();
    private static final String[] SHORT_DAYS = new DateFormatSymbols(Locale.US).getShortWeekdays();

    private static String date(double v, String section) {
        String f = strip(section);
        // Negative serials cannot be shown as dates and give the hash placeholder.
        if (v < 0)
            return "########";
        boolean ampm = f.toUpperCase(Locale.ROOT).contains("AM/PM") || f.toUpperCase(Locale.ROOT).contains("A/P");
        // seconds decimals
        int secDecimals = 0;
        // Seconds decimals count the zeros after the first "s.", so "mm:ss.00" gives 2.
        int dotS = f.indexOf("s.");
        if (dotS >= 0) {
            int i = dotS + 2;
            while (i < f.length() && f.charAt(i) == '0') {
                secDecimals++;
                i++;
            }
        }
        double scale = Math.pow(10, secDecimals);
        // The value is rounded to the shown precision of a second before it is split into days and
        // time. This lets 0.9999999 roll into the next day instead of showing 60 seconds. For 1.75
        // the split is 151200 seconds, day 1, and 64800 seconds, which is 18:00:00.
        double totalSeconds = Math.round(v * 86400 * scale) / scale;
        double days = Math.floor(totalSeconds / 86400);
        double secondsOfDay = totalSeconds - days * 86400;
        // The calendar date for the day count comes from Functions.calendar and supplies only
        // year, month, day and weekday; the time comes from secondsOfDay.
        Calendar cal = Functions.calendar(days);
        int hour = (int) (secondsOfDay / 3600);
        int minute = (int) (secondsOfDay / 60 % 60);
        double second = secondsOfDay % 60;
        StringBuilder out = new StringBuilder();
        String lower = f.toLowerCase(Locale.ROOT);
        boolean lastWasHour = false;
        for (int i = 0; i < f.length(); ) {
            char c = f.charAt(i);
            char lc = Character.toLowerCase(c);
            int run = 1;
            // Repeats are counted only for y, m, d, h and s, so "yyyy" is one token of length 4
            // and other characters go one at a time.
            while (i + run < f.length() && Character.toLowerCase(f.charAt(i + run)) == lc && "ymdhs".indexOf(lc) >= 0)
                run++;
            if (c == '"') {
                int end = f.indexOf('"', i + 1);
                if (end < 0)
                    end = f.length();
                out.append(f, i + 1, end);
                i = end + 1;
                continue;
            }
            if (c == '\\' && i + 1 < f.length()) {
                out.append(f.charAt(i + 1));
                i += 2;
                continue;
            }
            if (c == '_' && i + 1 < f.length()) {
                out.append(' ');
                i += 2;
                continue;
            }
            if (c == '*' && i + 1 < f.length()) {
                i += 2;
                continue;
            }
            // Elapsed time counts across days: 1.75 with "[h]:mm" shows "42:00". The bracket's
            // length sets the zero padding, and after [h] a following m reads as minutes.
            if (c == '[' && f.indexOf(']', i) > 0) {
                int end = f.indexOf(']', i);
                String inside = f.substring(i + 1, end).toLowerCase(Locale.ROOT);
                if (inside.startsWith("h"))
                    out.append(pad((long) (totalSeconds / 3600), inside.length()));
                else if (inside.startsWith("m"))
                    out.append(pad((long) (totalSeconds / 60), inside.length()));
                else
                    out.append(pad((long) totalSeconds, inside.length()));
                lastWasHour = inside.startsWith("h");
                i = end + 1;
                continue;
            }
            // AM/PM and A/P match in any case but always print as upper case.
            if (lower.startsWith("am/pm", i)) {
                out.append(hour < 12 ? "AM" : "PM");
                i += 5;
                continue;
            }
            if (lower.startsWith("a/p", i)) {
                out.append(hour < 12 ? "A" : "P");
                i += 3;
                continue;
            }
            switch (lc) {
                case 'y':
                    // One or two y's give a two-digit year, and three or more give four digits.
                    out.append(run <= 2 ? pad(cal.get(Calendar.YEAR) % 100, 2) : String.valueOf(cal.get(Calendar.YEAR)));
                    lastWasHour = false;
                    break;
                case 'd':
                    // d and dd give the day of the month, ddd the short weekday, and four or more
                    // the full weekday.
                    if (run == 1)
                        out.append(cal.get(Calendar.DAY_OF_MONTH));
                    else if (run == 2)
                        out.append(pad(cal.get(Calendar.DAY_OF_MONTH), 2));
                    else if (run == 3)
                        out.append(SHORT_DAYS[cal.get(Calendar.DAY_OF_WEEK)]);
                    else
                        out.append(DAYS[cal.get(Calendar.DAY_OF_WEEK)]);
                    lastWasHour = false;
                    break;
                case 'h': {
                    // With AM/PM the hour runs 1 to 12, so 0 and 12 both show as 12. The continue
                    // skips the shared index step below, since the index was just advanced here.
                    int h = ampm ? (hour % 12 == 0 ? 12 : hour % 12) : hour;
                    out.append(run >= 2 ? pad(h, 2) : String.valueOf(h));
                    lastWasHour = true;
                    i += run;
                    continue;
                }
                case 'm': {
                    // m means minutes right after an hour token or when the next date letter ahead
                    // is s. Otherwise it is the month. Literal characters such as ':' leave
                    // lastWasHour alone, so "h:mm" and "mm:ss" show minutes while "m/d/yy" shows
                    // the month. As a month, mmm is the short name, mmmmm the first letter, and
                    // mmmm or six or more the full name.
                    boolean minutes = lastWasHour || nextIsSeconds(lower, i + run);
                    if (minutes && run <= 2) {
                        out.append(run == 2 ? pad(minute, 2) : String.valueOf(minute));
                    } else if (run == 1) {
                        out.append(cal.get(Calendar.MONTH) + 1);
                    } else if (run == 2) {
                        out.append(pad(cal.get(Calendar.MONTH) + 1, 2));
                    } else if (run == 3) {
                        out.append(SHORT_MONTHS[cal.get(Calendar.MONTH)]);
                    } else if (run == 5) {
                        out.append(MONTHS[cal.get(Calendar.MONTH)].charAt(0));
                    } else {
                        out.append(MONTHS[cal.get(Calendar.MONTH)]);
                    }
                    lastWasHour = false;
                    break;
                }
                case 's': {
                    int whole = (int) Math.floor(second);
                    out.append(run >= 2 ? pad(whole, 2) : String.valueOf(whole));
                    // The '.' and its zeros are consumed with the seconds, so "ss.0" shows 5.25
                    // seconds as "05.3". The digits come from the rounded value, padded to the
                    // counted width.
                    if (secDecimals > 0 && i + run < f.length() && f.charAt(i + run) == '.') {
                        long fracDigits = Math.round((second - whole) * scale);
                        out.append('.').append(pad(fracDigits, secDecimals));
                        run += 1 + secDecimals;
                    }
                    lastWasHour = false;
                    break;
                }
                default:
                    out.append(c);
            }
            i += run;
        }
        return out.toString();
    }

    /**
     * Scans the lowercased format ahead, and the first of y, d, h, m or s decides; literal
     * characters are skipped. "mm:ss" answers true, and "mm/dd" false.
     */
    private static boolean nextIsSeconds(String f, int from) {
        for (int i = from; i < f.length(); i++) {
            char c = f.charAt(i);
            if (c == 's')
                return true;
            if (c == 'y' || c == 'd' || c == 'h' || c == 'm')
                return false;
        }
        return false;
    }

    /**
     * Pads with leading zeros to the width; longer values stay as they are, so pad(7, 2) is "07"
     * and pad(123, 2) is "123".
     */
    private static String pad(long v, int width) {
        StringBuilder s = new StringBuilder(Long.toString(v));
        while (s.length() < width)
            s.insert(0, '0');
        return s.toString();
    }
}
