/*
 * Serializable value for one cloud-hosted recent file: its name, uri, extension, timestamp, size
 * and shared flag. RecentFilesClient.syncRecentsToCloud builds these from recent entries with
 * cloud schemes and serializes the list to JSON. RecentFileInfoOnCloudGeneric can be built from
 * one of them.
 */
package com.dalnevia.office.recentFiles;

import java.io.Serializable;

public class RecentFileInfoOnCloud implements Serializable {
    /**
     * The serial version is fixed, so serialized instances stay readable while the fields stay
     * compatible. Changing it makes data written before the change fail to deserialize.
     */
    private static final long serialVersionUID = -3702543470016796784L;

    private String name;
    private String uri;
    private String ext;
    private long timestamp;
    private long filesize;
    private boolean isShared;

    public RecentFileInfoOnCloud() {
    }

    public RecentFileInfoOnCloud(String name, String uri, String ext, long timestamp, long filesize, boolean isShared) {
        this.name = name;
        this.uri = uri;
        this.ext = ext;
        this.timestamp = timestamp;
        this.filesize = filesize;
        this.isShared = isShared;
    }

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }

    public String getExt() {
        return ext;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getFilesize() {
        return filesize;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    public boolean isShared() {
        return isShared;
    }

    public void setShared(boolean isShared) {
        this.isShared = isShared;
    }

    @Override
    public boolean equals(Object o) {
        // Any object that is not a RecentFileInfoOnCloud is unequal, and that includes null.
        if (false == o instanceof RecentFileInfoOnCloud)
            return false;

        // Identity is the uri alone. Two entries with the same uri are equal whatever their name,
        // size or timestamp differ in, and this matches hashCode below.
        if (((RecentFileInfoOnCloud) o).uri.equals(uri))
            return true;

        return false;
    }

    @Override
    public int hashCode() {
        return getUri().hashCode();
    }
}
