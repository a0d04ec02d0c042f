package com.dalnevia.office;

/**
 * What an upload to the suite's cloud is told about itself (an upload task implements it and is
 * handed to AccountOperations.uploadFileToMSCloud): how the upload goes.
 */
public interface CloudUploadParams {

    /**
     * The server has made the stream the bytes go to: originalFile is the file uploaded over (or
     * null), pending the file being written; conflict tells of a versions conflict.
     */
    void onStreamCreated(com.fenlerel.connect.common.files.FileId originalFile, com.fenlerel.connect.common.files.FileId pending, boolean conflict);

    void onUploadFinished(android.net.Uri fileUri, String contentId);

    void onUploadCanceled();

    void onUploadFailed(Throwable error);

    /** done of total bytes are sent. */
    void onProgress(long done, long total);
}
