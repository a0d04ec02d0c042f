package com.dalnevia.office.exceptions;

/**
 * The device is offline, so the server can't be asked.
 */
public class NetworkNotAvailableException extends RuntimeException {
}
