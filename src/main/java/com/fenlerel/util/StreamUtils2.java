package com.fenlerel.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public final class StreamUtils2 {
    private StreamUtils2() {
    }

    /** Closes c if it is not null, ignoring any error. */
    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Throwable ignored) {
        }
    }

    /** Closes each non-null stream, ignoring any error. */
    public static void closeQuietly(Closeable... cs) {
        for (Closeable c : cs) {
            closeQuietly(c);
        }
    }

    /** Copies the input to its end into the output; returns the number of bytes. */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        long total = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            total += n;
        }
        return total;
    }
}
