/*
 * Uploads a file to a cloud folder off the main thread. The background task opens the source
 * through the app's content resolver, finds the account that owns the destination folder, and
 * passes the stream to that account's uploadStreamImpl with the name and strategy. Anything thrown
 * there is returned, not rethrown. onPostExecute then hands it to the listener on the main thread;
 * a successful upload calls nothing.
 */
package com.dalnevia.office.offline;

import android.net.Uri;
import android.os.AsyncTask;

import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.office.ExportResultListener;
import com.fenlerel.android.AppContext;
import com.fenlerel.connect.common.api.Files;

import java.io.InputStream;

/**
 * Uploads of files to the suite's cloud made from a screen (a saved or exported file): the file
 * is sent in the background; a failure goes to the listener.
 */
public final class OfflineUploads {
    private OfflineUploads() {
    }

    public static void upload(final Uri folder, final ExportResultListener listener, final Uri source, final String name,
                              final Files.DeduplicateStrategy strategy) {
        new AsyncTask<Void, Void, Throwable>() {
            @Override
            protected Throwable doInBackground(Void... params) {
                // The try-with-resources closes the source stream after the upload, whether it
                // succeeds or throws.
                try (InputStream in = AppContext.get().getContentResolver().openInputStream(source)) {
                    Object account = FileEntryFactory.getAccountOperations().findAccountImpl(folder);
                    // The length is known only for file: uris, where it is read from the file
                    // itself; a content uri or any other scheme passes -1.
                    long length = "file".equals(source.getScheme()) ? new java.io.File(source.getPath()).length() : -1;
                    FileEntryFactory.getAccountOperations().uploadStreamImpl(account, folder, null, in, name, null, length, strategy);
                    return null;
                } catch (Throwable t) {
                    return t;
                }
            }

            @Override
            protected void onPostExecute(Throwable error) {
                if (error != null && listener != null)
                    listener.onError(error);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
