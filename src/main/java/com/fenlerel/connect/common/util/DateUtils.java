/*
 * Date helpers that work in milliseconds, or through Calendar in the default time zone. They trim
 * a date to midnight, add days, hours or milliseconds, format the current time, sort elapsed time
 * into coarse labels, and give the signed time left until a date.
 */
package com.fenlerel.connect.common.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * SimpleDateFormat is not thread-safe, so trimHours locks it while using it. Other code using
     * this public field gets no such lock.
     */
    public static final DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    public static final long MS_IN_ONE_HOUR = 3600000;

    public static Date trimHours(Date date) {
        synchronized (FORMAT) {
            String str = FORMAT.format(date);
            try {
                return FORMAT.parse(str);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static Date addDays(Date d, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        // Steps in calendar days, so across a daylight-saving change the result can differ from
        // adding 24 hours, unlike addHours.
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    public static Date addMilliseconds(Date date, long milliseconds) {
        long time = date.getTime();
        long newTime = time + milliseconds;
        return new Date(newTime);
    }

    public static Date addHours(Date date, long hoursCount) {
        long time = date.getTime();
        long newTime = time + MS_IN_ONE_HOUR * hoursCount;
        return new Date(newTime);
    }

    public static String getNowFormatted(){
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sd.format(new Date()).toString();
    }

    public static String getTimeSinceString(long newTime, long oldTime) {

        // An oldTime of 0 or less counts as no previous time and gives an empty string.
        if (oldTime > 0) {
            long difference = newTime - oldTime;
            long daysSince = difference / (24 * 60 * 60 * 1000);
            long weeksSince = difference / (7 * 24 * 60 * 60 * 1000);
            // 30L forces long arithmetic. 30 days is 2592000000 ms, which overflows int, while the
            // day and week divisors still fit.
            long monthsSince = difference / (30L * 24 * 60 * 60 * 1000);
            String timeSince = "";
            if (difference < 24 * 60 * 60 * 1000) {
                timeSince = "< 1 day";
            } else if (daysSince <= 7) {
                timeSince = "1 day - 1 week";
            } else if (weeksSince >= 1 && weeksSince <= 2) {
                timeSince = "1 week - 2 weeks";
            } else if (weeksSince >= 3 && weeksSince < 5) {
                timeSince = "2 weeks - 1 month";
            } else if (monthsSince >= 1 && monthsSince <= 3) {
                timeSince = "1 month - 3 months";
            } else {
                timeSince = "> 3 months";
            }

            return timeSince;

        } else {
            return "";
        }
    }

    public static String getLeftMilliseconds(Date date) {
        if (date==null) {
            return null;
        }

        Date today = new Date();
        // Positive while date is in the future, negative once it has passed.
        long t = date.getTime() - today.getTime();
        return String.valueOf(t);
    }
}
