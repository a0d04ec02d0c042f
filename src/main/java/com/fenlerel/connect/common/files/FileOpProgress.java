/*
 * Reports the progress of a file operation: an operation id, a byte count, the number of file
 * entries processed, start and completion times, and an optional error code with details. It is a
 * plain mutable bean. The String constructor fills fixed sample numbers and does not read its
 * argument.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.io.ApiErrorCode;

import java.util.Date;

public class FileOpProgress {

    private long opId;
    private long bytesTransaction;
    private int numFileEntriesProcessed;
    private ApiErrorCode errorCode;
    private Date started;
    private Date completed;
    private String errorDetails ;

    public FileOpProgress() {
    }

    /**
     * The arguments are in a different order from the fields. The two dates come before errorCode,
     * so callers must pass started and completed ahead of the error code.
     */
    public FileOpProgress(long opId, long bytesTransaction, int numFileEntriesProcessed, Date started, Date completed, ApiErrorCode errorCode, String errorDetails) {
        this.opId = opId;
        this.bytesTransaction = bytesTransaction;
        this.numFileEntriesProcessed = numFileEntriesProcessed;
        this.errorCode = errorCode;
        this.started = started;
        this.completed = completed;
        this.errorDetails = errorDetails;
    }

    /**
     * Sample progress: fixed id and byte values, three entries, and both timestamps set to the
     * current time. errorCode and errorDetails stay null, meaning no error is reported.
     */
    public FileOpProgress(String user) {
        opId = 123456789L;
        bytesTransaction = 123456789L;
        numFileEntriesProcessed = 3;
        started = new Date();
        completed = new Date();
    }

    public long getOpId() {
        return opId;
    }

    public void setOpId(long opId) {
        this.opId = opId;
    }

    public long getBytesTransaction() {
        return bytesTransaction;
    }

    public void setBytesTransaction(long bytesTransaction) {
        this.bytesTransaction = bytesTransaction;
    }

    public int getNumFileEntriesProcessed() {
        return numFileEntriesProcessed;
    }

    public void setNumFileEntriesProcessed(int numFileEntriesProcessed) {
        this.numFileEntriesProcessed = numFileEntriesProcessed;
    }

    public ApiErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ApiErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public Date getStarted() {
        return started;
    }

    public void setStarted(Date started) {
        this.started = started;
    }

    public Date getCompleted() {
        return completed;
    }

    public void setCompleted(Date completed) {
        this.completed = completed;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
    }

    /**
     * Prints all seven fields. errorDetails is quoted, so a null value prints as 'null'.
     */
    @Override
    public String toString() {
        return "FileOpProgress{" +
                "opId=" + opId +
                ", bytesTransaction=" + bytesTransaction +
                ", numFileEntriesProcessed=" + numFileEntriesProcessed +
                ", errorCode=" + errorCode +
                ", errorDetails='" + errorDetails + '\'' +
                ", started=" + started +
                ", completed=" + completed +
                '}';
    }
}
