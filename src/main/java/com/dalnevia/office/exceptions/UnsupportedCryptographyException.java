package com.dalnevia.office.exceptions;

/**
 * A file is encrypted in a way that can't be read here.
 */
public class UnsupportedCryptographyException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnsupportedCryptographyException(String message) {
        super(message);
    }
}
