package org.apache.poi.hssf.usermodel;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Dates as the serial numbers that cells keep (days since 1900-01-00, the fraction the time of day) and
 * back, in the local time zone.
 */
public final class HSSFDateUtil {

    private HSSFDateUtil() {
    }

    /** The date of a serial number. */
    public static Date a(double serial) {
        Calendar utc = Functions.calendar(serial);
        long seconds = Math.round((serial - Math.floor(serial)) * 86400);
        Calendar local = Calendar.getInstance();
        local.clear();
        local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH),
                (int) (seconds / 3600), (int) (seconds / 60 % 60), (int) (seconds % 60));
        return local.getTime();
    }

    /** The serial number of a date. */
    public static double getExcelDate(Date date) {
        Calendar local = Calendar.getInstance();
        local.setTime(date);
        Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH),
                local.get(Calendar.HOUR_OF_DAY), local.get(Calendar.MINUTE), local.get(Calendar.SECOND));
        return Functions.serial(utc);
    }
}
