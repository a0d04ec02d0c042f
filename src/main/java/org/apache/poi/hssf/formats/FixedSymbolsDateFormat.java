package org.apache.poi.hssf.formats;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A date format of a pattern whose month and day names and AM/PM markers are the locale's, kept as
 * they are whatever the device's settings.
 */
public class FixedSymbolsDateFormat extends SimpleDateFormat {
    private static final long serialVersionUID = 1L;

    public FixedSymbolsDateFormat(String pattern, Locale locale) {
        super(pattern, DateFormatSymbols.getInstance(locale == null ? Locale.US : locale));
    }
}
