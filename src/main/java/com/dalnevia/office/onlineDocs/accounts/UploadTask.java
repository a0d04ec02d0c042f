/*
 * Runs one account operation on AsyncTask's background thread and reports only its failure, on the
 * main thread. getProgressListener publishes byte counts as progress and answers shouldAbort with
 * true once the task is cancelled.
 */
package com.dalnevia.office.onlineDocs.accounts;

import android.os.AsyncTask;

import com.dalnevia.office.ExportResultListener;
import com.fenlerel.io.ProgressNotificationInputStream;

/**
 * Uploads a file to an account in the background: runs the operation with the account's client,
 * counting the bytes read through getProgressListener; a failure goes to the listener.
 */
public class UploadTask<C> extends AsyncTask<AccountOperation, Long, Throwable> {
    private final BaseAccount account;
    private final long size;
    private final ExportResultListener listener;

    public UploadTask(BaseAccount account, long size, ExportResultListener listener) {
        this.account = account;
        this.size = size;
        this.listener = listener;
    }

    public ProgressNotificationInputStream.ProgressListener getProgressListener() {
        return new ProgressNotificationInputStream.ProgressListener() {
            @Override
            public void onBytesRead(long bytesRead) {
                publishProgress(bytesRead);
            }

            @Override
            public boolean shouldAbort() {
                return isCancelled();
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Throwable doInBackground(AccountOperation... operations) {
        try {
            account.execute(false, (AccountOperation<C, Object>) operations[0]);
            return null;
        } catch (Throwable t) {
            return t;
        }
    }

    @Override
    protected void onPostExecute(Throwable error) {
        // A null result means success, which tells the listener nothing; the listener may be null.
        if (error != null && listener != null)
            listener.onError(error);
    }
}
