package com.fenlerel.pdf.persistence;

import android.content.Context;

/**
 * The errors of the profile database.
 */
public final class PDFPersistenceExceptions {

    private PDFPersistenceExceptions() {
    }

    /**
     * The messages are the exceptions' own texts, so there is nothing to load for the context.
     */
    public static void init(Context context) {
    }

    public static class DBException extends Exception {
        private static final long serialVersionUID = 1L;

        public DBException(String message) {
            super(message);
        }

        public DBException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class GeneralDBException extends DBException {
        private static final long serialVersionUID = 1L;

        public GeneralDBException(String message) {
            super(message);
        }

        public GeneralDBException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * A profile of the same type has the name already.
     */
    public static class DuplicateSignatureProfile extends DBException {
        private static final long serialVersionUID = 1L;

        public DuplicateSignatureProfile(String message) {
            super(message);
        }
    }
}
