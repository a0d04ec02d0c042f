/*
 * Maps the engine's negative status codes to an exception whose message gives the code and, for
 * codes with a case in describe, a short reason in parentheses. When a cause is given, its message
 * follows after a colon. The details text and details runnable are open slots that callers may set
 * after construction and read back; nothing in this class reads them.
 */
package com.fenlerel.pdf;

/**
 * An engine error by its code. Methods that report a status return 0 on success or one of these
 * negative codes, and throwError turns a nonzero status into this exception.
 */
public class PDFError extends Exception {

    private static final long serialVersionUID = 1L;

    public static final int PDF_NO_ERROR = 0;
    /**
     * PDF_ERR_GENERAL has no case in describe, so its message is just "PDF error -999", the same
     * form as any unlisted code.
     */
    public static final int PDF_ERR_GENERAL = -999;
    public static final int PDF_ERR_NOT_FOUND = -998;
    public static final int PDF_ERR_INVALID_FORMAT = -997;
    public static final int PDF_ERR_IO = -995;
    public static final int PDF_ERR_ACCESS_DENIED = -993;
    public static final int PDF_ERR_CERTIFICATE = -986;
    public static final int PDF_ERR_TIME_STAMP = -985;
    public static final int PDF_ERR_CANCELLED = -984;
    public static final int PDF_ERR_FATAL = -983;

    private final int errorCode;
    private String detailsText;
    private Runnable detailsRunnable;

    public PDFError(int errorCode) {
        super(describe(errorCode));
        this.errorCode = errorCode;
    }

    public PDFError(int errorCode, Throwable cause) {
        // The cause must not be null, since its message is read here; for example, code -995 with
        // a cause whose message is "disk full" gives "PDF error -995 (read or write failed): disk
        // full".
        super(describe(errorCode) + (cause.getMessage() != null ? ": " + cause.getMessage() : ""), cause);
        this.errorCode = errorCode;
    }

    public final int errorCode() {
        return errorCode;
    }

    public static void throwError(int errorCode) throws PDFError {
        // Only zero counts as success: any other value, positive or negative, listed or not, is
        // thrown.
        if (errorCode != PDF_NO_ERROR)
            throw new PDFError(errorCode);
    }

    public final String getDetailsText() {
        return detailsText;
    }

    public final void setDetailsText(String detailsText) {
        this.detailsText = detailsText;
    }

    public final Runnable getDetailsRunnable() {
        return detailsRunnable;
    }

    public final void setDetailsRunnable(Runnable detailsRunnable) {
        this.detailsRunnable = detailsRunnable;
    }

    /**
     * The code always leads the text, so an unknown value such as -1 still gives a readable "PDF
     * error -1".
     */
    private static String describe(int code) {
        switch (code) {
            case PDF_ERR_NOT_FOUND: return "PDF error " + code + " (not found)";
            case PDF_ERR_INVALID_FORMAT: return "PDF error " + code + " (damaged or not a PDF file)";
            case PDF_ERR_IO: return "PDF error " + code + " (read or write failed)";
            case PDF_ERR_ACCESS_DENIED: return "PDF error " + code + " (password needed or access denied)";
            case PDF_ERR_CERTIFICATE: return "PDF error " + code + " (certificate)";
            case PDF_ERR_TIME_STAMP: return "PDF error " + code + " (time stamp)";
            case PDF_ERR_CANCELLED: return "PDF error " + code + " (cancelled)";
            case PDF_ERR_FATAL: return "PDF error " + code + " (document can no longer be used)";
            default: return "PDF error " + code;
        }
    }
}
