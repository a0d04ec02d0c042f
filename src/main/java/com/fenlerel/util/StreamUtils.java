package com.fenlerel.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copying and closing streams. */
public final class StreamUtils {
    private StreamUtils() {
    }

    /** Copies the rest of the input to the output (neither is closed) and answers the bytes copied. */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[16 * 1024];
        long total = 0;
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            total += n;
        }
        return total;
    }

    /** Closes the stream when there is one. */
    public static void close(Closeable c) throws IOException {
        if (c != null) c.close();
    }
}
