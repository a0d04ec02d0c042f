/*
 * Runs on a thread of its own: opens the intent's data uri through the content resolver and
 * streams it in 16 KB chunks into a temporary file. It calls the callback's NotifyProgress after
 * each chunk, then Error or Finished. downloadedFile is written before Finished and is volatile,
 * so the thread that reads it sees the file.
 */
package com.dalnevia.office;

import android.content.Intent;
import android.net.Uri;

import com.fenlerel.android.AppContext;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.office.documentLoader.LoadCallback;
import com.fenlerel.tempFiles.TempFileFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a document that is not a local file (a content or other uri the content resolver opens)
 * into a temporary file on a worker thread. The copy is downloadedFile once Finished is called.
 */
public final class DocumentDownloader implements Runnable {
    private final Intent intent;
    private final TempFileFactory tempFiles;
    private final LoadCallback callback;
    private final String fileName;
    public volatile File downloadedFile;

    /** fileName names the copy; null takes the name the intent gives. */
    public DocumentDownloader(Intent intent, TempFileFactory tempFiles, LoadCallback callback, String fileName) {
        this.intent = intent;
        this.tempFiles = tempFiles;
        this.callback = callback;
        this.fileName = fileName;
    }

    public void start() {
        new Thread(this, "DocumentDownloader").start();
    }

    @Override
    public void run() {
        Uri uri = intent.getData();
        String name = fileName != null ? fileName : FileEntryFactory.getFileName(intent);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = AppContext.get().getContentResolver().openInputStream(uri);
            if (in == null)
                throw new IOException("Can't open " + uri);
            // The name falls back from the constructor's fileName to the intent's name, then to
            // "download".
            File file = tempFiles.createTempFile(name != null ? name : "download");
            out = new FileOutputStream(file);
            byte[] buffer = new byte[16384];
            long total = 0;
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                total += n;
                // The value is the byte count so far, not a percentage, capped so that a stream
                // past 2147483647 bytes does not wrap to a negative number.
                callback.NotifyProgress((int) Math.min(Integer.MAX_VALUE, total));
            }
            // Closed here so that a failure while closing goes to Error; nulling out keeps finally
            // from closing it a second time.
            out.close();
            out = null;
            downloadedFile = file;
        } catch (Throwable e) {
            callback.Error(e);
            return;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        // Reached only when the try completed, after finally has closed the input.
        callback.Finished();
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
