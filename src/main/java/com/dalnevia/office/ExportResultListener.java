package com.dalnevia.office;

import android.net.Uri;

/**
 * Hears how saving (exporting, uploading) a file goes.
 */
public interface ExportResultListener {

    void onSaveStarted();

    /** The file is saved at uri; msg tells more, or is null. */
    void onSaved(Uri uri, String msg);

    void onCanceled();

    void onError(Throwable ex);
}
