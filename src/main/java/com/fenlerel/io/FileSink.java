package com.fenlerel.io;

import android.app.Activity;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * Copies a document's content (any uri the content resolver opens) to a local file on a thread of
 * its own, then hands the file and the CRC-32 of its bytes to the callback on the activity's UI
 * thread; when the copy fails, the failure task runs there instead.
 */
public final class FileSink implements Runnable
{
    /** The local copy is complete. */
    public interface Callback
    {
        void onFileReady(File file, int crc);
    }

    private final Activity activity;
    private final Uri source;
    private final File target;
    private final Callback callback;
    private final Runnable onFailure;

    public FileSink(Activity activity, Uri source, File target, Callback callback, Runnable onFailure)
    {
        this.activity = activity;
        this.source = source;
        this.target = target;
        this.callback = callback;
        this.onFailure = onFailure;
    }

    public void start()
    {
        new Thread(this, "FileSink").start();
    }

    @Override
    public void run()
    {
        final CRC32 crc = new CRC32();
        try {
            target.getParentFile().mkdirs();
            try (InputStream in = activity.getContentResolver().openInputStream(source);
                 OutputStream out = new FileOutputStream(target)) {
                if (in == null)
                    throw new java.io.FileNotFoundException(source.toString());
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    crc.update(buffer, 0, n);
                }
            }
        } catch (Exception e) {
            target.delete();
            activity.runOnUiThread(onFailure);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onFileReady(target, (int) crc.getValue());
            }
        });
    }
}
