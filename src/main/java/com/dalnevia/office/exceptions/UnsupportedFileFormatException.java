package com.dalnevia.office.exceptions;

/**
 * The file's format can't be handled here. The message may name the feature that would handle it.
 */
public class UnsupportedFileFormatException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnsupportedFileFormatException(String message) {
        super(message);
    }
}
