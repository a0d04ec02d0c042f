/*
 * Bundles a stream to upload with its content type and byte length, where -1 marks the length as
 * unknown. FilesIOUtil reads all three values. A length of -1 sends the bytes in Content-Range
 * chunks; any other value sends them in one request sized by that length.
 */
package com.fenlerel.connect.common.files.io;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class UploadEntry {
    private String contentType;
    private InputStream inputStream;
    private long length;

    public UploadEntry() {
    }

    /**
     * Length defaults to -1, so entries built this way go through the chunked path.
     */
    public UploadEntry(String contentType, InputStream inputStream) {
        this(contentType, inputStream, -1);
    }

    public UploadEntry(String contentType, InputStream inputStream, long length) {
        this.contentType = contentType;
        this.inputStream = inputStream;
        this.length = length;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * Encodes the text with the platform default charset and leaves the length at -1.
     */
    public static UploadEntry text(String text){
        return new UploadEntry("text/plain", new ByteArrayInputStream(text.getBytes()));
    }

    /**
     * Keeps the size in contentLength. Because it calls the two-argument super constructor, the
     * inherited getLength still returns -1.
     */
    public static class WithLength extends UploadEntry{
        private long contentLength;

        public WithLength() {
        }

        public WithLength(String contentType, InputStream inputStream, long contentLength) {
            super(contentType, inputStream);
            this.contentLength = contentLength;
        }

        public long getContentLength() {
            return contentLength;
        }

        /**
         * Takes a boxed Long, so a null argument throws NullPointerException when unboxed into the
         * field.
         */
        public void setContentLength(Long contentLength) {
            this.contentLength = contentLength;
        }
    }
}
