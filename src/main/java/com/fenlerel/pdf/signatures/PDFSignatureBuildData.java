package com.fenlerel.pdf.signatures;

/**
 * Data that describes the signature lib build.
 */
public class PDFSignatureBuildData {
    /**
     * The build name.
     */
    protected String name;

    /**
     * The build date.
     */
    protected String date;

    /**
     * Revision number.
     */
    protected int revision;

    /**
     * Is this a pre-release build?
     */
    protected boolean preRelease;

    /**
     * The OS this lib was built form.
     */
    protected String os;

    /**
     * True if no warning is to be posted when a non-embedded font is found.
     */
    protected boolean nonEFontNoWarn;

    /**
     * Is current TrustedBuild or CustomBuild ?
     */
    protected boolean trustedMode;

    /**
     * Additional build or revision information.
     */
    protected String revisionText;

    /**
     * The build name.
     * @return The buildName.
     */
    public String getName() {
        // Null until setName is called, because Java gives reference fields no other default.
        return name;
    }

    /**
     * The build date.
     * @return The buildDate.
     */
    public String getDate() {
        return date;
    }

    /**
     * Revision number.
     * @return The revision.
     */
    public int getRevision() {
        // Zero until setRevision is called.
        return revision;
    }

    /**
     * Is this a pre-release build?
     * @return The preRelease.
     */
    public boolean isPreRelease() {
        // False until setPreRelease is called.
        return preRelease;
    }

    /**
     * The OS this lib was built form.
     * @return The os.
     */
    public String getOS() {
        return os;
    }

    /**
     * True if no warning is to be posted when a non-embedded font is found.
     * @return The nonEFontNoWarn.
     */
    public boolean isNonEFontNoWarn() {
        // False until set, which means warnings are posted by default.
        return nonEFontNoWarn;
    }

    /**
     * Is current TrustedBuild or CustomBuild ?
     * @return The trustedMode.
     */
    public boolean isTrustedMode() {
        // False until setTrustedMode is called.
        return trustedMode;
    }

    /**
     * Additional build or revision information.
     * @return The revisionText.
     */
    public String getRevisionText() {
        // Null until setRevisionText is called.
        return revisionText;
    }

    /**
     * The setters store values as given, with no null or range checks, and the last call wins.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public void setPreRelease(boolean preRelease) {
        this.preRelease = preRelease;
    }

    public void setOS(String os) {
        this.os = os;
    }

    public void setNonEFontNoWarn(boolean nonEFontNoWarn) {
        this.nonEFontNoWarn = nonEFontNoWarn;
    }

    public void setTrustedMode(boolean trustedMode) {
        this.trustedMode = trustedMode;
    }

    public void setRevisionText(String revisionText) {
        this.revisionText = revisionText;
    }
}
