package com.dalnevia.office.exceptions;

/**
 * The server refused to change the file at the path (delete, write).
 */
public class AccessDeniedException extends RuntimeException {
    public AccessDeniedException(String path) {
        super(path);
    }
}
