package com.dalnevia.office.OOXML;

/** A package that can't be read or written as OOXML. */
public class OOXMLException extends Exception {
    public OOXMLException(String message) {
        super(message);
    }

    public OOXMLException(String message, Throwable cause) {
        super(message, cause);
    }
}
