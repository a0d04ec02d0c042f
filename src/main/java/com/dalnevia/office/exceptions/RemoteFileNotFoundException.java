package com.dalnevia.office.exceptions;

/**
 * The file is no longer on the server (it was removed or moved).
 */
public class RemoteFileNotFoundException extends Exception {
}
