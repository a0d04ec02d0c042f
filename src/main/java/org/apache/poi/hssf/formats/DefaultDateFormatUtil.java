package org.apache.poi.hssf.formats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;

/**
 * The date and time formats a typed date is tried against, and dates shown by a format.
 */
public final class DefaultDateFormatUtil {
    /** The date patterns typed dates are read with (spreadsheet format codes). */
    public static final List<String> patterns = new ArrayList<>(Arrays.asList(
            "m/d/yyyy", "m/d/yy", "d-mmm-yyyy", "d-mmm-yy", "d-mmm", "mmm-yy", "yyyy-mm-dd",
            "m/d/yyyy h:mm", "h:mm", "h:mm:ss", "h:mm AM/PM", "h:mm:ss AM/PM"));
    /** The date formats and the time formats offered for dates (the date-mode and time-mode lists). */
    public static final List<String> a = new ArrayList<>(Arrays.asList("m/d/yyyy", "d-mmm-yy", "d-mmm", "mmm-yy", "yyyy-mm-dd", "dddd, mmmm d, yyyy"));
    public static final List<String> b = new ArrayList<>(Arrays.asList("h:mm", "h:mm:ss", "h:mm AM/PM", "h:mm:ss AM/PM", "[h]:mm:ss", "mm:ss.0"));

    private DefaultDateFormatUtil() {
    }

    /** A serial date as the format shows it. */
    public static String a(double serial, boolean date1904, String format) {
        return HSSFDataFormatter.format(serial, format == null ? "m/d/yyyy" : format, date1904);
    }

    private static java.util.Locale locale = java.util.Locale.US;

    /** Takes the locale of the key (the device's locale as text) for the date patterns below. */
    public static void a(String localeKey) {
        java.util.Locale found = LocaleLookup.findLocale(localeKey);
        if (found != null)
            locale = found;
    }

    /** The short, medium and long date patterns of the locale (Java patterns). */
    public static String a() {
        return pattern(java.text.DateFormat.SHORT, "M/d/yy");
    }

    public static String b() {
        return pattern(java.text.DateFormat.MEDIUM, "MMM d, yyyy");
    }

    public static String c() {
        return pattern(java.text.DateFormat.LONG, "MMMM d, yyyy");
    }

    private static String pattern(int style, String fallback) {
        java.text.DateFormat format = java.text.DateFormat.getDateInstance(style, locale);
        return format instanceof java.text.SimpleDateFormat ? ((java.text.SimpleDateFormat) format).toPattern() : fallback;
    }
}
