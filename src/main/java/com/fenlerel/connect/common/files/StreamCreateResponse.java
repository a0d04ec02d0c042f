/*
 * Holds the answer to a stream create: where and how to send the bytes, in what chunk size, and
 * which id and revision to commit afterwards. FilesIOUtil reads url, method and chunk for the byte
 * transfer, then passes id and revisionId to streamCommit.
 */
package com.fenlerel.connect.common.files;

public class StreamCreateResponse {
    /**
     * 4 × 1024 × 1024 = 4,194,304 bytes.
     */
    public static final long defaultChunkSize = 4 * 1024 * 1024;
    private FileId id;
    private String revisionId;
    /**
     * Byte size of each Content-Range piece when the upload length is unknown. The upload loop
     * allocates a buffer of this size, cast to int, and keeps looping while reads fill it.
     */
    private long chunk;
    /**
     * The upload sends its bytes to this address with this HTTP method.
     */
    private String url;
    private String method;
    private FileId pendingFileId;
    private boolean headChanged;

    public StreamCreateResponse(String id) {
    }

    public StreamCreateResponse() {
    }

    public StreamCreateResponse(FileId id, String revisionId, long chunk, String url, String method, FileId pendingFileId, boolean headChanged) {
        this.id = id;
        this.revisionId = revisionId;
        this.chunk = chunk;
        this.url = url;
        this.method = method;
        this.pendingFileId = pendingFileId;
        this.headChanged = headChanged;
    }

    public boolean isHeadChanged() {
        return headChanged;
    }

    public void setHeadChanged(boolean headChanged) {
        this.headChanged = headChanged;
    }

    public FileId getPendingFileId() {
        return pendingFileId;
    }

    public void setPendingFileId(FileId pendingFileId) {
        this.pendingFileId = pendingFileId;
    }

    public long getChunk() {
        return chunk;
    }

    public void setChunk(long chunk) {
        this.chunk = chunk;
    }

    public FileId getId() {
        return id;
    }

    public void setId(FileId id) {
        this.id = id;
    }

    public String getRevisionId() {
        return revisionId;
    }

    public void setRevisionId(String revisionId) {
        this.revisionId = revisionId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }
}
