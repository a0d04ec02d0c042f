package com.dalnevia.office.exceptions;

/**
 * A text that is not Base64.
 */
public class Base64DecoderException extends Exception {
    public Base64DecoderException(String message) {
        super(message);
    }
}
