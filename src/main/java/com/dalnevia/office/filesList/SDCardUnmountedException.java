package com.dalnevia.office.filesList;

/**
 * The storage the folder is on (an SD card) is not mounted.
 */
public class SDCardUnmountedException extends Exception {

    public SDCardUnmountedException(String message) {
        super(message);
    }
}
