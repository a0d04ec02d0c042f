package com.dalnevia.office.exceptions;

/**
 * The operation was cancelled by the user; it ends the work without an error to report.
 */
public class CanceledException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CanceledException() {
        super();
    }
}
