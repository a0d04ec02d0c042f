package com.fenlerel.util;

/**
 * The outcome of uploading a file to a cloud account. Uploads are not possible in this build
 * (AccountOperations has no accounts), so no caller reads one yet.
 */
public class UploadResult {

    /** Stops the upload; one that has ended ignores it. */
    public void cancel() {
    }
}
