/*
 * Describes one stored revision of a file: its id, creation and modification times, creator, size,
 * content type, a thumbnail flag, an optional index and a RevisionMetadata. The nine-argument
 * constructor sets every field. The String constructor fills sample values and leaves idx,
 * modified and metadata null. modified and metadata are declared below the accessors, which Java
 * allows, and they behave like the other fields.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.util.SizeUnit;

import java.util.Date;
import java.util.UUID;

public class Revision {
    private String id;
    private Date created;
    private String creator;
    private long size;
    private String contentType;
    private boolean hasThumb;
    /**
     * A boxed Integer, so it may be null, as it is after the sample and no-argument constructors.
     * Unboxing it to int in that state throws.
     */
    private Integer idx;

    public Revision() {
    }

    public boolean isHasThumb() {
        return hasThumb;
    }

    public void setHasThumb(boolean hasThumb) {
        this.hasThumb = hasThumb;
    }

    /**
     * The arguments follow the field order, except that modified and metadata come last, after
     * idx.
     */
    public Revision(String id, Date created, String creator, long size, String contentType, boolean hasThumb, Integer idx, Date modified, RevisionMetadata metadata) {
        this.id = id;
        this.created = created;
        this.creator = creator;
        this.size = size;
        this.contentType = contentType;
        this.hasThumb = hasThumb;
        this.idx = idx;
        this.modified = modified;
        this.metadata = metadata;
    }

    /**
     * Sample revision: a random UUID id, the current time as created, a fixed creator, a size of
     * one megabyte converted by SizeUnit, a JPEG content type and no thumbnail. The argument is
     * not read.
     */
    public Revision(String user) {
        this.id = UUID.randomUUID().toString();
        this.created = new Date();
        this.creator = "user@test.com";
        this.size = SizeUnit.mb.toBytes(1L);
        this.contentType = "image/jpg";
        this.hasThumb = false;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Integer getIdx() {
        return idx;
    }

    public void setIdx(Integer idx) {
        this.idx = idx;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public RevisionMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(RevisionMetadata metadata) {
        this.metadata = metadata;
    }

    /**
     * Declared here rather than with the other fields. Their position does not affect how they are
     * set or read.
     */
    private Date modified;
    private RevisionMetadata metadata;

    @Override
    public String toString() {
        return "Revision{" +
                "id='" + id + '\'' +
                ", created=" + created +
                ", creator='" + creator + '\'' +
                ", size=" + size +
                ", contentType='" + contentType + '\'' +
                ", hasThumb=" + hasThumb +
                ", idx=" + idx +
                ", modified=" + modified +
                ", metadata=" + metadata +
                '}';
    }
}
