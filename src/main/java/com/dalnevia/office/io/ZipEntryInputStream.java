package com.dalnevia.office.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The bytes of one entry of a zip file; an entry that is missing reads as empty. */
public class ZipEntryInputStream extends FilterInputStream {
    public ZipEntryInputStream(ZipFile zip, ZipEntry entry) throws IOException {
        super(open(zip, entry));
    }

    private static InputStream open(ZipFile zip, ZipEntry entry) throws IOException {
        if (zip == null || entry == null) return new java.io.ByteArrayInputStream(new byte[0]);
        return zip.getInputStream(entry);
    }
}
