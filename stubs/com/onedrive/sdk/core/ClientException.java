package com.onedrive.sdk.core;

/**
 * OneDrive SDK stand-in: a OneDrive call or sign-in that failed.
 */
public class ClientException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
