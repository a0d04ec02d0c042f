package com.dalnevia.office.exceptions;

/**
 * Listing local files needs the storage permission, which is not granted.
 */
public class NeedsStoragePermission extends Exception {

    public NeedsStoragePermission(String message) {
        super(message);
    }
}
