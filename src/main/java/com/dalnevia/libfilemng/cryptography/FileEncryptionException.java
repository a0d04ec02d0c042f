package com.dalnevia.libfilemng.cryptography;

/**
 * A file could not be secured (encrypted).
 */
public class FileEncryptionException extends Exception {
    private static final long serialVersionUID = 1L;

    public FileEncryptionException(String message) {
        super(message);
    }
}
