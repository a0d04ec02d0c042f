package com.dalnevia.office.exceptions;

/**
 * A cloud service could not be reached, or its answer could not be read.
 */
public class NetworkException extends RuntimeException {
    public NetworkException(Throwable cause) {
        super(cause);
    }
}
