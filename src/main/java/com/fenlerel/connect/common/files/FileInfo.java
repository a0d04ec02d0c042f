package com.fenlerel.connect.common.files;

import java.io.Serializable;

/**
 * A file or folder as listed by the cloud: its id (account and key) plus whether it is a folder and
 * the access the account has to it and to its parent folder ("none", "read" or "write").
 */
public class FileInfo extends FileId implements Serializable {

    private boolean dir;
    private String accessOwn;
    private String accessParent;
    private long size;
    private java.util.Date modified;
    private String contentType;

    public FileInfo() {
    }

    /**
     * Sample file of the given user, as FileId(String) builds it.
     */
    public FileInfo(String user) {
        super(user);
    }

    public boolean isDir() {
        return dir;
    }

    public void setDir(boolean dir) {
        this.dir = dir;
    }

    public String getAccessOwn() {
        return accessOwn;
    }

    public void setAccessOwn(String accessOwn) {
        this.accessOwn = accessOwn;
    }

    public String getAccessParent() {
        return accessParent;
    }

    public void setAccessParent(String accessParent) {
        this.accessParent = accessParent;
    }

    /** The size of the file's head revision in bytes (0 for a folder). */
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public java.util.Date getModified() {
        return modified;
    }

    public void setModified(java.util.Date modified) {
        this.modified = modified;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
