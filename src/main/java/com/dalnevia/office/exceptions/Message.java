package com.dalnevia.office.exceptions;

/**
 * An error whose text is meant for the user; ErrorReporter shows it as it is.
 */
public class Message extends Exception {
    public Message(String text, boolean report) {
        super(text);
    }
}
