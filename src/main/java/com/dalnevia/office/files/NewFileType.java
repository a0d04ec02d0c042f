package com.dalnevia.office.files;

/**
 * What a "new" action creates: a blank document of a module, a scan, or a PDF job.
 */
public enum NewFileType {
    WORD, EXCEL, POWERPOINT, PDF, WORD_CONVERT, EXCEL_CONVERT, PDF_CONVERT, PDF_SIGN
}
