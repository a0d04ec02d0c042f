/*
 * Holds one MD result with fixed values and read-only getters. The int constructor maps raw
 * library codes to enums through fromLib, and the other stores the given enums unchanged.
 */
package com.fenlerel.pdf.signatures;

/**
 * Holds the status, reason, page index and field name of an MD result.
 */
public class PDFMDResult {

    /**
     * Both constructors assign all four fields, so these initial defaults never survive
     * construction.
     */
    private PDFSignatureConstants.MDStatus status = PDFSignatureConstants.MDStatus.UNKNOWN;
    private PDFSignatureConstants.MDReason reason = PDFSignatureConstants.MDReason.UNKNOWN;
    private int pageIdx = -1;
    private String fieldName = "";

    public PDFMDResult(int mdStatus, int mdReason, int pageIdx, String fieldName) {
        status = PDFSignatureConstants.MDStatus.fromLib(mdStatus);
        reason = PDFSignatureConstants.MDReason.fromLib(mdReason);
        this.pageIdx = pageIdx;
        // Page index and field name are stored exactly as passed, with no range or null check.
        this.fieldName = fieldName;
    }

    public PDFMDResult(PDFSignatureConstants.MDStatus status, PDFSignatureConstants.MDReason reason, int pageIdx, String fieldName) {
        this.status = status;
        this.reason = reason;
        this.pageIdx = pageIdx;
        this.fieldName = fieldName;
    }

    public PDFSignatureConstants.MDStatus getStatus() {
        return status;
    }

    public PDFSignatureConstants.MDReason getReason() {
        return reason;
    }

    public int getPageIdx() {
        return pageIdx;
    }

    public String getFieldName() {
        return fieldName;
    }
}
