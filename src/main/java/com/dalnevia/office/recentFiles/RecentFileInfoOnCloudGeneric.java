/*
 * Jackson-mapped record of a recent or favourite cloud file, keyed by its uri string and storing a
 * MIME type rather than an extension. The conversion constructors take the extension-based
 * RecentFileInfoOnCloud or a BookmarkInfo. Each one maps the extension to a MIME type through
 * EmailUtils and to the "from" value through Component, and getExt maps it back. The parsed Uri is
 * cached on demand, and setUri drops the cache so it never outlives the string it came from.
 */
package com.dalnevia.office.recentFiles;

import android.net.Uri;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fenlerel.util.FileUtils;
import com.dalnevia.libfilemng.bookmarks.BookmarkInfo;
import com.dalnevia.office.Component;
import com.dalnevia.office.util.EmailUtils;

import java.io.Serializable;

public class RecentFileInfoOnCloudGeneric implements Serializable {

    /**
     * The cache is transient and JSON-ignored, so it is never written out. After deserialization
     * it starts null and getRealUri rebuilds it.
     */
    @JsonIgnore
    private transient Uri realUri;

    @JsonProperty("name")
    private String name;
    @JsonProperty("uri")
    private String uri;
    @JsonProperty("mimetype")
    private String mimetype;
    @JsonProperty("timestamp")
    private long timestamp;
    @JsonProperty("filesize")
    private long filesize;
    @JsonProperty("isShared")
    private boolean isShared;
    @JsonProperty("isFavourite")
    private boolean isFavourite;
    @JsonProperty("from")
    private String from;
    @JsonProperty("isDirectory")
    private boolean isDirectory;

    public RecentFileInfoOnCloudGeneric() {
    }

    public RecentFileInfoOnCloudGeneric(String name, String uri, String mimetype, long timestamp,
                                        long filesize, boolean isShared, boolean isFavourite, String from, boolean isDirectory) {
        this.name = name;
        this.uri = uri;
        this.mimetype = mimetype;
        this.timestamp = timestamp;
        this.filesize = filesize;
        this.isShared = isShared;
        this.isFavourite = isFavourite;
        this.from = from;
        this.isDirectory = isDirectory;
    }

    /**
     * Converting an extension-based entry gives a non-favourite, non-directory record. Its
     * mimetype and from are both derived from the stored extension.
     */
    public RecentFileInfoOnCloudGeneric(RecentFileInfoOnCloud prevOldModel) {
        this(prevOldModel.getName(), prevOldModel.getUri(), EmailUtils.getMimeTypeForExtension(prevOldModel.getExt()), prevOldModel.getTimestamp(),
                prevOldModel.getFilesize(), prevOldModel.isShared(), false, getFromComponentFromExt(prevOldModel.getExt()), false);
    }

    /**
     * A bookmark always becomes a favourite (isFavourite true) and keeps its directory flag. Its
     * uri string comes from the bookmark's Uri via toString.
     */
    public RecentFileInfoOnCloudGeneric(BookmarkInfo bookmarkInfo) {
        this(bookmarkInfo.name, bookmarkInfo.getUri().toString(), EmailUtils.getMimeTypeForExtension(bookmarkInfo.extension), bookmarkInfo.timestamp,
                bookmarkInfo.size, bookmarkInfo.isShared, true, getFromComponentFromExt(bookmarkInfo.extension), bookmarkInfo.isDirectory);
    }

    /**
     * Gives the matching component's cloudComponent. When Component.getByExt finds no component it
     * gives an empty string rather than null, so callers need no null check.
     */
    public static String getFromComponentFromExt(String ext) {
        Component component = Component.getByExt(ext);
        if (component != null)
            return component.cloudComponent;

        return "";
    }

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }

    @JsonIgnore
    public Uri getRealUri() {
        // Parses once and reuses the result on later calls. setUri resets the field, so the next
        // call parses the new string.
        if (realUri == null)
            realUri = Uri.parse(uri);

        return realUri;
    }

    @JsonIgnore
    public String getMimetype() {
        return mimetype;
    }

    @JsonIgnore
    public long getTimestamp() {
        return timestamp;
    }

    @JsonIgnore
    public long getFilesize() {
        return filesize;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUri(String uri) {
        this.uri = uri;
        // Clearing the cache forces getRealUri to parse the new uri. Without it, the old Uri would
        // still be returned.
        this.realUri = null;
    }

    public void setMimetype(String mimetype) {
        this.mimetype = mimetype;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    @JsonIgnore
    public boolean isFavourite() {
        return isFavourite;
    }

    public void setFavourite(boolean favourite) {
        isFavourite = favourite;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    @JsonIgnore
    public String getFrom() {
        return from;
    }

    @JsonIgnore
    public String getExt() {
        // With no name, the extension can only come from the MIME type.
        if (TextUtils.isEmpty(name))
            return EmailUtils.getExtensionFromMime(mimetype);

        final String ext = FileUtils.getExtensionNoDot(name);
        // A name's own extension wins only if it is non-empty and Component.isOfficeFileFormat
        // accepts it. Otherwise, for example for a name without a dot or an extension that check
        // rejects, the extension is derived back from mimetype.
        if (!TextUtils.isEmpty(ext) && Component.isOfficeFileFormat(ext))
            return ext;

        return EmailUtils.getExtensionFromMime(mimetype);
    }

    @JsonIgnore
    public boolean isShared() {
        return isShared;
    }

    public void setShared(boolean isShared) {
        this.isShared = isShared;
    }

    @Override
    public boolean equals(Object o) {
        if (false == o instanceof RecentFileInfoOnCloudGeneric)
            return false;

        final RecentFileInfoOnCloudGeneric that = (RecentFileInfoOnCloudGeneric) o;
        // Equality needs the same uri and the same favourite flag, so a favourite and a recent
        // record of one file are distinct. hashCode uses only the uri, which stays consistent
        // because equal records always share it.
        if (that.uri.equals(uri) && that.isFavourite == isFavourite)
            return true;

        return false;
    }

    @Override
    public int hashCode() {
        return getUri().hashCode();
    }

    @JsonIgnore
    public boolean isDirectory() {
        return isDirectory;
    }
}
