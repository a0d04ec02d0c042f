/*
 * Converts bytes to and from uppercase hex, PDF date strings to and from Date, and deletes folder
 * trees. The helpers are static and keep no state; clearDir and deleteDir call each other to walk
 * a tree depth first.
 */
package com.fenlerel.pdf;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Small helpers of the engine: hex strings, PDF date strings ("D:YYYYMMDDHHmmSSOHH'mm'") and
 * folder clean-up.
 */
public final class UtilsSE {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private UtilsSE() {
    }

    public static String byteArrayToHexString(byte[] data) {
        if (data == null)
            return null;
        StringBuilder sb = new StringBuilder(data.length * 2);
        // Bytes are signed, so the mask after the shift matters: 0xAB is -85, -85 >> 4 is -6, and
        // -6 & 0xf is 10, giving 'A'.
        for (byte b : data)
            sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
        return sb.toString();
    }

    /**
     * Hex pairs separated by spaces, as a certificate's serial number or fingerprint is shown.
     */
    public static String byteArrayToHexStringFormatted(byte[] data) {
        if (data == null)
            return null;
        // Bytes 0x0A and 0xFF give '0A FF'; an empty array gives an empty string.
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0)
                sb.append(' ');
            sb.append(HEX[(data[i] >> 4) & 0xf]).append(HEX[data[i] & 0xf]);
        }
        return sb.toString();
    }

    public static byte[] hexStringToByteArray(String s) {
        if (s == null)
            return null;
        // An odd last character is ignored; either case parses, 'FF' wraps to -1, and a non-hex
        // pair throws NumberFormatException.
        int len = s.length() / 2;
        byte[] res = new byte[len];
        for (int i = 0; i < len; i++)
            res[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return res;
    }

    /**
     * Keeps value within 0..max.
     */
    public static int getUnsigned(int value, int max) {
        // -3 with max 10 gives 0 and 15 gives 10; a negative max always gives 0.
        return Math.max(0, Math.min(max, value));
    }

    /**
     * Parses a PDF date string; fields after the year may be missing. Returns null for null or
     * text that is not a date.
     */
    public static Date parsePdfDateString(String s) {
        if (s == null)
            return null;
        String str = s.trim();
        if (str.startsWith("D:"))
            str = str.substring(2);
        if (str.length() < 4)
            return null;
        try {
            int year = Integer.parseInt(str.substring(0, 4));
            // Month, day, hour, minute and second used when the string stops early.
            int[] parts = {1, 1, 0, 0, 0};
            int pos = 4;
            // Fields are read while a digit follows, so a bare year gives its first moment; a pair
            // that is half digits makes parseInt throw and the result null.
            for (int i = 0; i < parts.length && pos + 2 <= str.length() && Character.isDigit(str.charAt(pos)); i++, pos += 2)
                parts[i] = Integer.parseInt(str.substring(pos, pos + 2));
            TimeZone tz = TimeZone.getTimeZone("UTC");
            if (pos < str.length()) {
                char sign = str.charAt(pos);
                if (sign == '+' || sign == '-') {
                    // The suffix +05'30' becomes 0530, so 330 minutes or 19,800,000 ms east of
                    // UTC; without a sign the zone stays UTC.
                    String off = str.substring(pos + 1).replace("'", "");
                    int hh = off.length() >= 2 ? Integer.parseInt(off.substring(0, 2)) : 0;
                    int mm = off.length() >= 4 ? Integer.parseInt(off.substring(2, 4)) : 0;
                    int millis = (hh * 60 + mm) * 60000 * (sign == '-' ? -1 : 1);
                    tz = new java.util.SimpleTimeZone(millis, "PDF");
                }
            }
            Calendar cal = new GregorianCalendar(tz, Locale.US);
            cal.clear();
            // Months count from 0; the lenient calendar rolls a month 13 over instead of failing.
            cal.set(year, parts[0] - 1, parts[1], parts[2], parts[3], parts[4]);
            return cal.getTime();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String toPdfDateString(Date date) {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        // Zone plus daylight offset in the default zone: -18,000,000 ms becomes 300 minutes,
        // written -05'00'.
        int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        char sign = offset < 0 ? '-' : '+';
        offset = Math.abs(offset) / 60000;
        return String.format(Locale.US, "D:%04d%02d%02d%02d%02d%02d%c%02d'%02d'",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND),
                sign, offset / 60, offset % 60);
    }

    /**
     * Deletes what the folder holds, keeping the folder.
     */
    public static void clearDir(File dir) {
        // listFiles gives null for a plain file or an unreadable folder, which ends the recursion.
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File f : files)
            deleteDir(f);
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static void deleteDir(File dir) {
        // Contents go first because File.delete will not remove a folder that still holds entries.
        clearDir(dir);
        dir.delete();
    }
}
