package com.dalnevia.libfilemng.filters;

import java.util.Set;

/**
 * Passes the documents the suite opens: text, spreadsheets, presentations, PDF and iWork files.
 */
public class DocumentsFilter extends FileExtFilter {
    static final Set<String> IWORK = setOf("pages", "numbers", "key");
    static final Set<String> EXTENSIONS = setOf("doc", "docx", "dot", "dotx", "docm", "dotm", "odt", "ott", "rtf", "txt", "log", "csv",
            "xls", "xlsx", "xlt", "xltx", "xlsm", "xltm", "ods", "ots",
            "ppt", "pptx", "pps", "ppsx", "pot", "potx", "pptm", "odp", "otp",
            "pdf", "pages", "numbers", "key");
    /** The extensions of the documents the suite opens (lower case, no dot). */
    public static final Set<String> SUPPORTED_EXTENSIONS = EXTENSIONS;

    @Override
    public Set<String> getExtensions() {
        return EXTENSIONS;
    }
}
