/*
 * Holds one bookmark's fields; identity is the uri string alone, so equals and hashCode ignore
 * name, size, flags and timestamp, and a set of bookmarks keeps one entry per uri.
 */
package com.dalnevia.libfilemng.bookmarks;

import android.net.Uri;

import java.io.Serializable;

/**
 * One favourite as stored in the bookmarks table. Two bookmarks are equal when their uris are.
 */
public class BookmarkInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    private String uri;
    public String extension;
    public boolean isDirectory;
    public long timestamp;
    public long size;
    public boolean isShared;

    public BookmarkInfo() {
    }

    public BookmarkInfo(String name, String uri, String extension, boolean isDirectory, long timestamp, long size, boolean isShared) {
        this.name = name;
        this.uri = uri;
        this.extension = extension;
        this.isDirectory = isDirectory;
        this.timestamp = timestamp;
        this.size = size;
        this.isShared = isShared;
    }

    public Uri getUri() {
        // Parses the stored string on each call; the Uri object itself is not kept, so only the
        // string goes into the serialized form.
        return Uri.parse(uri);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BookmarkInfo && uri != null && uri.equals(((BookmarkInfo) o).uri);
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public String toString() {
        return uri;
    }
}
