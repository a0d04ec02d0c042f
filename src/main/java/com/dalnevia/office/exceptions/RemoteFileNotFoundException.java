package com.dalnevia.office.exceptions;

/**
 * The file is no longer on the server (it was removed or moved), or the server refused the
 * connection or the sign-in.
 */
public class RemoteFileNotFoundException extends java.io.IOException {
    public RemoteFileNotFoundException() {
    }

    public RemoteFileNotFoundException(String message) {
        super(message);
    }
}
