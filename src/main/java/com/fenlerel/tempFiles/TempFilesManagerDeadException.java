package com.fenlerel.tempFiles;

/**
 * The temporary files of a document were deleted (the document was closed) while work still wanted
 * to make one.
 */
public class TempFilesManagerDeadException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TempFilesManagerDeadException(String message) {
        super(message);
    }
}
