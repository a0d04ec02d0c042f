package com.dalnevia.office.exceptions;

/**
 * A file's contents do not follow its format. Unchecked, so that parsers can throw it from any
 * depth.
 */
public class FileCorruptedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FileCorruptedException() {
        super();
    }

    public FileCorruptedException(Throwable cause) {
        super(cause);
    }
}
