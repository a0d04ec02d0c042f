/*
 * Reads a whole stream into a UTF-8 string, or copies one stream to another in 8 KB chunks. A copy
 * can report each chunk to an optional Listener.
 */
package com.fenlerel.connect.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

    /**
     * Leaves is open, unlike copy, which closes both streams.
     */
    public static String read(InputStream is) throws IOException {
        byte[] buffer = new byte[8192]; // Adjust if you want
        int bytesRead;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
        // Bytes are decoded only after all have been read, so multibyte characters split across
        // chunks stay intact.
        return new String(output.toByteArray(),"utf-8");
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        copy(in,out,null);
    }

    /**
     * Closes both streams, also when the copy fails. onProgress gets each chunk's size, not a
     * running total.
     */
    public static void copy(InputStream in, OutputStream out, Listener l) throws IOException {
        byte[] buffer = new byte[8192]; // Adjust if you want
        int bytesRead;
        try {
            while ((bytesRead = in.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, bytesRead);
                if(l != null){
                    l.onProgress(bytesRead);
                }
            }
        } finally {
            try {
                in.close();
            } finally {
                // The nested finally still closes out when closing in throws.
                out.close();
            }
        }
    }

    public static interface Listener{
        void onProgress(long bytesCopied);
    }

}
