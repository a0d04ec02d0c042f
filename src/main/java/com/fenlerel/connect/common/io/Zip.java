/*
 * Parameter annotation, kept at runtime, whose nested Util class packs text into a single-entry
 * zip archive and back. Strings are encoded as UTF-8 before zipping. The zipped bytes are then
 * carried in a String through ISO-8859-1, which maps each byte to one char so that the bytes
 * survive. tryUnzip reverses both steps.
 */
package com.fenlerel.connect.common.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Zip {

    class Util{

        /**
         * ISO-8859-1 maps bytes 0-255 one-to-one to chars, so zip and tryUnzip can round-trip
         * binary data through a String.
         */
        public static final String iso = "ISO-8859-1";

        public static String zip(String input) {
            try {
                byte[] zipped = zip(input.getBytes("UTF-8"));
                return new String(zipped,iso);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        public static byte[] zip(byte[] input) throws IOException {
            ByteArrayOutputStream byi = new ByteArrayOutputStream();
            ZipOutputStream zipOut = new ZipOutputStream(byi);
            // Only one entry is written, and unzip reads just the first entry.
            ZipEntry entry = new ZipEntry("");
            zipOut.putNextEntry(entry);
            zipOut.write(input);
            zipOut.close();
            return byi.toByteArray();
        }

        public static byte[] unzip(byte[] source) throws IOException {
            ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(source));
            ByteArrayOutputStream out= new ByteArrayOutputStream();
            if (zipIn.getNextEntry() == null) {
                throw new IOException("No zip entry found");
            }
            byte[] buffer=new byte[8196];
            int n;
            while ((n = zipIn.read(buffer)) > 0){
                out.write(buffer, 0, n);
            }

            return out.toByteArray();
        }

        /**
         * Any IOException returns s unchanged, so plain text passes through. This covers input
         * that isn't a zip archive and an archive with no entry.
         */
        public static String tryUnzip(String s) {
            try {
                byte[] unzipped = unzip(s.getBytes(iso));
                return new String(unzipped,"UTF-8");
            } catch (IOException e) {
                return s;
            }
        }
    }
}
