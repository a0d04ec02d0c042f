package org.apache.poi.util;

import android.util.Log;

import java.util.Arrays;

/**
 * Debug log of the engine, written to the Android log.
 */
public final class POILogger {
    private final String tag;

    POILogger(String tag) {
        this.tag = tag;
    }

    /** Logs the message; each '%' in it is replaced by the next of the given numbers. */
    public void a(String message, int[] values) {
        StringBuilder text = new StringBuilder();
        int next = 0;
        for (int i = 0; i < message.length(); i++) {
            char ch = message.charAt(i);
            if (ch == '%' && values != null && next < values.length) {
                text.append(values[next++]);
            } else {
                text.append(ch);
            }
        }
        if (values != null && next < values.length) {
            text.append(' ').append(Arrays.toString(Arrays.copyOfRange(values, next, values.length)));
        }
        Log.d(tag, text.toString());
    }
}
