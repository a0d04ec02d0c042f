/*
 * doInBackground does nothing; afterwards a non-null listener gets an IOException through onError.
 */
package com.fenlerel.amazon;

import android.net.Uri;
import android.os.AsyncTask;

import com.dalnevia.office.ExportResultListener;
import com.dalnevia.office.onlineDocs.accounts.AmazonDriveAccount;

import java.io.File;
import java.io.IOException;

/**
 * Amazon Drive stand-in: an upload, which fails (the service can't be had).
 */
public class AmazonUploadTask extends AsyncTask<File, Void, Void> {
    private final ExportResultListener listener;

    public AmazonUploadTask(ExportResultListener listener, Uri folder, AmazonDriveAccount account) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(File... files) {
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (listener != null)
            listener.onError(new IOException("Amazon Drive can't be signed in to here"));
    }
}
