package com.dalnevia.office.exceptions;

/**
 * An error whose text is meant for the user; ErrorReporter shows it as it is.
 */
public class Message extends Exception {
    private final boolean report;

    public Message(String text, boolean report) {
        super(text);
        this.report = report;
    }

    /** Whether the error should also go to the crash report. */
    public boolean isReported() {
        return report;
    }
}
