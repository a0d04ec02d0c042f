package com.fenlerel.pdf.signatures;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFHandles;
import com.fenlerel.pdf.persistence.SignatureProfile;

/**
 * What a signature is made with: the profile's settings, the signing time and the build data;
 * after signing, the time stamp that the server gave.
 */
public class PDFSigningInfo {

    final SignatureProfile profile;
    String time;
    PDFSignatureBuildData appBuildData;
    PDFSignatureBuildData filterBuildData;
    byte[] timeStampToken;

    public PDFSigningInfo(SignatureProfile profile) throws PDFError {
        this.profile = new SignatureProfile(profile);
    }

    public final long getHandle() {
        return PDFHandles.handleOf(null, this);
    }

    /**
     * The signing time as a PDF date string.
     */
    public final void setTime(String time) {
        this.time = time;
    }

    public final void setAppBuildData(PDFSignatureBuildData data) {
        appBuildData = data;
    }

    public final void setFilterBuildData(PDFSignatureBuildData data) {
        filterBuildData = data;
    }

    /**
     * The time stamp of the signature made with this info, null when it has none.
     */
    public final PDFTimeStamp getTimeStamp() throws PDFError {
        return timeStampToken == null ? null : new PDFTimeStamp(PDFTimeStamp.handleOf(timeStampToken, null));
    }
}
