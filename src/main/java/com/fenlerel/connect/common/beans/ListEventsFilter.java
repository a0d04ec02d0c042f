/*
 * Holds an optional date range and checks whether a date falls inside it, where a null bound
 * leaves that side open. The range can be built from dates or parsed from a single English text
 * such as "March 5, 2020, April 1, 2020".
 */
package com.fenlerel.connect.common.beans;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ListEventsFilter {

    private Date min;
    private Date max;

    public ListEventsFilter() {
    }

    public ListEventsFilter(String v) {
        // Splits only at a ", " followed by a non-digit, so the comma inside "March 5, 2020"
        // (followed by a digit) stays put: "March 5, 2020, April 1, 2020" gives ["March 5, 2020",
        // "April 1, 2020"]. The input must contain such a separator, because reading index 1 of a
        // one-element array throws ArrayIndexOutOfBoundsException.
        String[] minMaxStr = v.split(", (?=\\D)");
        min = strToDate(minMaxStr[0]);
        max = strToDate(minMaxStr[1]);
    }

    /**
     * Builds a new English-locale formatter on each call. Text that does not parse yields null,
     * which applies() then treats as an open bound.
     */
    private Date strToDate(String str) {
        String pattern = "MMMM d, yyyy";
        DateFormat df = new SimpleDateFormat(pattern, Locale.ENGLISH);
        Date date = null;
        try {
            date = df.parse(str);
        } catch (ParseException e) {
            return null;
        }
        return date;
    }

    public ListEventsFilter(Date min, Date max) {
        this.min = min;
        this.max = max;
    }

    public Date getMin() {
        return min;
    }

    public void setMin(Date min) {
        this.min = min;
    }

    public Date getMax() {
        return max;
    }

    public void setMax(Date max) {
        this.max = max;
    }

    /**
     * Bounds are inclusive because after() and before() are strict: a date equal to min or max
     * passes. A null filter or a null date always passes.
     */
    public static boolean applies(Date dateToCheck, ListEventsFilter lef) {
        if (lef == null || dateToCheck == null) {
            return true;
        } else {
            if (lef.getMin() != null && lef.getMin().after(dateToCheck)) {
                return false;
            }
            if (lef.getMax() != null && lef.getMax().before(dateToCheck)) {
                return false;
            }
            return true;
        }
    }
}
