package com.dalnevia.office;

/**
 * Hears how saving (exporting, uploading) a file goes.
 */
public interface ExportResultListener {

    void onError(Throwable ex);
}
