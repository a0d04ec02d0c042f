package com.dalnevia.office.documentLoader;

/**
 * Loading a document was given up: the user cancelled it or gave no password.
 */
public class LoadingCanceledException extends RuntimeException {
    public LoadingCanceledException() {
        super("loading canceled");
    }
}
