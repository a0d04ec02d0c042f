package org.apache.poi.hssf.usermodel;

import java.util.Map;
import java.util.TreeMap;

/**
 * The number formats of a workbook: the built-in formats (0-49) and the workbook's own (from 164 on).
 */
public class HSSFDataFormat {
    /** The built-in number formats by index; null where the index has none. */
    private static final String[] BUILT_IN = {
            "General", "0", "0.00", "#,##0", "#,##0.00",
            "\"$\"#,##0_);(\"$\"#,##0)", "\"$\"#,##0_);[Red](\"$\"#,##0)",
            "\"$\"#,##0.00_);(\"$\"#,##0.00)", "\"$\"#,##0.00_);[Red](\"$\"#,##0.00)",
            "0%", "0.00%", "0.00E+00", "# ?/?", "# ??/??",
            "m/d/yy", "d-mmm-yy", "d-mmm", "mmm-yy", "h:mm AM/PM", "h:mm:ss AM/PM", "h:mm", "h:mm:ss",
            "m/d/yy h:mm",
            null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            "#,##0_);(#,##0)", "#,##0_);[Red](#,##0)", "#,##0.00_);(#,##0.00)", "#,##0.00_);[Red](#,##0.00)",
            "_(* #,##0_);_(* (#,##0);_(* \"-\"_);_(@_)",
            "_(\"$\"* #,##0_);_(\"$\"* (#,##0);_(\"$\"* \"-\"_);_(@_)",
            "_(* #,##0.00_);_(* (#,##0.00);_(* \"-\"??_);_(@_)",
            "_(\"$\"* #,##0.00_);_(\"$\"* (#,##0.00);_(\"$\"* \"-\"??_);_(@_)",
            "mm:ss", "[h]:mm:ss", "mm:ss.0", "##0.0E+0", "@"
    };

    /** The first index of a workbook's own format. */
    public static final int FIRST_CUSTOM = 164;

    /** The kinds c(int) answers. */
    public static final int GENERAL = 0, DATE = 1, TEXT = 2, NUMBER = 3;

    private final Map<Short, String> custom = new TreeMap<>();

    /** The built-in format of the index, or null. */
    public static String builtIn(int index) {
        return index >= 0 && index < BUILT_IN.length ? BUILT_IN[index] : null;
    }

    /** The format of the index in the workbook (built-in or the workbook's own). */
    public static String a(short index, HSSFWorkbook workbook) {
        if (workbook != null)
            return workbook.j.a().a(index);
        return builtIn(index);
    }

    /** The index of the format, added as the workbook's own when it is not known yet. */
    public short a(String format) {
        short known = b(format);
        if (known >= 0)
            return known;
        short index = (short) FIRST_CUSTOM;
        for (short used : custom.keySet()) {
            if (used >= index)
                index = (short) (used + 1);
        }
        custom.put(index, format);
        return index;
    }

    /** The index of the format, or -1. */
    public short b(String format) {
        if (format == null)
            return -1;
        for (int k = 0; k < BUILT_IN.length; k++) {
            if (format.equals(BUILT_IN[k]))
                return (short) k;
        }
        for (Map.Entry<Short, String> e : custom.entrySet()) {
            if (format.equals(e.getValue()))
                return e.getKey();
        }
        return -1;
    }

    /** The format of the index, or null. */
    public String a(short index) {
        String own = custom.get(index);
        return own != null ? own : builtIn(index);
    }

    /** Sets a format read from a file. */
    public void a(short index, String format) {
        if (index >= BUILT_IN.length || BUILT_IN[index] == null)
            custom.put(index, format);
    }

    /** The workbook's own formats by index. */
    public Map<Short, String> b() {
        return custom;
    }

    /** The kind of the format of the index: GENERAL, DATE (dates and times), TEXT or NUMBER. */
    public int c(int index) {
        String format = a((short) index);
        if (format == null || format.equalsIgnoreCase("General"))
            return GENERAL;
        if (isDate(format))
            return DATE;
        if (format.trim().equals("@"))
            return TEXT;
        return NUMBER;
    }

    /** Whether the format shows a date or a time: it has d, m, y, h or s outside quotes, brackets and escapes. */
    public static boolean isDate(String format) {
        String first = format;
        int semicolon = section(format);
        if (semicolon >= 0)
            first = format.substring(0, semicolon);
        boolean quoted = false;
        for (int i = 0; i < first.length(); i++) {
            char ch = first.charAt(i);
            if (ch == '"') {
                quoted = !quoted;
            } else if (quoted) {
                continue;
            } else if (ch == '\\' || ch == '_' || ch == '*') {
                i++;
            } else if (ch == '[') {
                int end = first.indexOf(']', i);
                if (end < 0)
                    return false;
                String inside = first.substring(i + 1, end).toLowerCase();
                if (inside.matches("h+|m+|s+"))
                    return true;
                i = end;
            } else if ("dDmMyYhHsS".indexOf(ch) >= 0) {
                return true;
            } else if (ch == '#' || ch == '0' || ch == '?' || ch == '@') {
                return false;
            }
        }
        return false;
    }

    /** The position of the first section separator outside quotes, or -1. */
    static int section(String format) {
        boolean quoted = false;
        for (int i = 0; i < format.length(); i++) {
            char ch = format.charAt(i);
            if (ch == '"')
                quoted = !quoted;
            else if (!quoted && ch == '\\')
                i++;
            else if (!quoted && ch == ';')
                return i;
        }
        return -1;
    }
}
