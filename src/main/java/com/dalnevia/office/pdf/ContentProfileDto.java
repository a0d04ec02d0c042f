/*
 * Maps a ContentProfile to and from JSON with Jackson under the short keys "b" to "j", each getter
 * and setter reading or writing one profile field. When Jackson uses the no-argument constructor,
 * the first setter creates an empty profile to fill. The two enum fields travel as their constant
 * names, and a name the enum does not know becomes UNKNOWN. Keys not listed here are ignored on
 * input.
 */
package com.dalnevia.office.pdf;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.content.ContentConstants;
import com.fenlerel.pdf.persistence.ContentProfile;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContentProfileDto {

    /**
     * Kept out of JSON; only the properties below are written.
     */
    @JsonIgnore
    private ContentProfile profile;

    public ContentProfileDto() {
    }

    public ContentProfileDto(ContentProfile contentProfile) {
        this.profile = contentProfile;
    }

    @JsonIgnore
    public ContentProfile getContentProfile() {
        // Lazy creation lets every accessor work without a null check, whichever constructor was
        // used.
        if (profile == null) {
            profile = new ContentProfile();
        }
        return profile;
    }

    @JsonProperty("b")
    public String getName() {
        return getContentProfile().name;
    }
    @JsonProperty("b")
    public void setName(String value) {
        getContentProfile().name = value;
    }

    @JsonProperty("c")
    public long getLastModificationTime() {
        return getContentProfile().lastModificationTime;
    }
    @JsonProperty("c")
    public void setLastModificationTime(long value) {
        getContentProfile().lastModificationTime = value;
    }

    @JsonProperty("d")
    public String getType() {
        // The type must be set before serialising, since toString is called on it.
        return getContentProfile().type.toString();
    }
    @JsonProperty("d")
    public void setType(String value) {
        try {
            getContentProfile().type = ContentConstants.ContentProfileType.valueOf(value);
        } catch (IllegalArgumentException e) {
            getContentProfile().type = ContentConstants.ContentProfileType.UNKNOWN;
        }
    }

    @JsonProperty("e")
    public PDFPoint getCropBoxLL() {
        return getContentProfile().cropBoxLowerLeft;
    }
    @JsonProperty("e")
    public void setCropBoxLL(PDFPoint value) {
        // Writes through setCropBoxMin while the getter reads cropBoxLowerLeft.
        getContentProfile().setCropBoxMin(value);
    }

    @JsonProperty("f")
    public PDFPoint getCropBoxUR() {
        return getContentProfile().cropBoxUpperRight;
    }
    @JsonProperty("f")
    public void setCropBoxUR(PDFPoint value) {
        // Writes through setCropBoxMax while the getter reads cropBoxUpperRight.
        getContentProfile().setCropBoxMax(value);
    }

    @JsonProperty("g")
    public float getUserUnit() {
        return getContentProfile().userUnit;
    }
    @JsonProperty("g")
    public void setUserUnit(float value) {
        getContentProfile().userUnit = value;
    }

    @JsonProperty("h")
    public int getRotation() {
        return getContentProfile().rotation;
    }
    @JsonProperty("h")
    public void setRotation(int value) {
        getContentProfile().rotation = value;
    }

    @JsonProperty("i")
    public String getContentStreamType() {
        // The stream type must be set before serialising, since toString is called on it.
        return getContentProfile().contentStreamType.toString();
    }
    @JsonProperty("i")
    public void setContentStreamType(String value) {
        try {
            getContentProfile().contentStreamType = ContentConstants.ContentProfileStreamType.valueOf(value);
        } catch (IllegalArgumentException e) {
            getContentProfile().contentStreamType = ContentConstants.ContentProfileStreamType.UNKNOWN;
        }
    }

    @JsonProperty("j")
    public String getContentStream() {
        return getContentProfile().contentStream;
    }
    @JsonProperty("j")
    public void setContentStream(String value) {
        getContentProfile().contentStream = value;
    }
}
