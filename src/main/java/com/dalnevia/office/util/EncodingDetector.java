package com.dalnevia.office.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Locale;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Finds the text encoding of bytes: a byte order mark, else the detector of juniversalchardet; names
 * encodings as Java charsets.
 */
public final class EncodingDetector {
    /** How much of a file is looked at. */
    private static final int SAMPLE = 65536;

    /** The encoding found (null when none). */
    public static final class EncodingResult {
        public String encoding;
    }

    private EncodingDetector() {
    }

    /** Finds the encoding of the start of the file. */
    public static void detect(File file, EncodingResult result) throws IOException {
        byte[] buffer = new byte[SAMPLE];
        int count = 0;
        try (FileInputStream in = new FileInputStream(file)) {
            int n;
            while (count < buffer.length && (n = in.read(buffer, count, buffer.length - count)) > 0)
                count += n;
        }
        detect(buffer, count, result, true, count < buffer.length);
    }

    /**
     * Finds the encoding of count bytes (all of the text when complete); without a finding the result is
     * UTF-8 when withDefault, else null.
     */
    public static void detect(byte[] buffer, int count, EncodingResult result, boolean withDefault, boolean complete) {
        String bom = byteOrderMark(buffer, count);
        if (bom != null) {
            result.encoding = bom;
            return;
        }
        UniversalDetector detector = new UniversalDetector(null);
        detector.handleData(buffer, 0, count);
        detector.dataEnd();
        String found = detector.getDetectedCharset();
        if (found == null && isAscii(buffer, count))
            found = "UTF-8";
        result.encoding = found != null ? normalize(found) : withDefault ? "UTF-8" : null;
    }

    private static String byteOrderMark(byte[] b, int count) {
        if (count >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF)
            return "UTF-8";
        if (count >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE)
            return "UTF-16LE";
        if (count >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF)
            return "UTF-16BE";
        return null;
    }

    private static boolean isAscii(byte[] b, int count) {
        for (int i = 0; i < count; i++)
            if (b[i] < 0)
                return false;
        return true;
    }

    /** The Java charset name of an encoding name (UTF-16 ones with their byte order), or the name as given when Java has none. */
    public static String normalize(String encoding) {
        if (encoding == null)
            return null;
        String upper = encoding.trim().toUpperCase(Locale.ROOT);
        if (upper.equals("UTF-16") || upper.equals("UNICODE"))
            return "UTF-16LE";
        try {
            return Charset.forName(encoding.trim()).name();
        } catch (RuntimeException e) {
            return encoding.trim();
        }
    }

    /** The charset name to read text with for an encoding name. */
    public static String toCharsetName(String encoding) {
        return normalize(encoding);
    }

    /** Whether a character can't be shown as text (control characters other than tab and line ends). */
    public static boolean shouldReplace(char c) {
        return c < 0x20 && c != '\t' && c != '\n' && c != '\r' || c == 0xFFFD;
    }
}
