package com.fenlerel.mscloud;

import android.net.Uri;
import android.os.AsyncTask;

import com.dalnevia.office.CloudUploadParams;
import com.fenlerel.util.CancellableTask;

/**
 * An upload to the suite's cloud drive: its task uploads the uri it is executed with and tells the
 * params how it goes (progress, then finished, failed or cancelled, on the main thread).
 */
public abstract class MSCloudUploader extends CancellableTask {
    protected final CloudUploadParams params;
    protected volatile boolean cancelled;

    public final AsyncTask<Uri, Long, Object> task = new AsyncTask<Uri, Long, Object>() {
        @Override
        protected Object doInBackground(Uri... uris) {
            try {
                return upload(uris[0]);
            } catch (Throwable t) {
                return t;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (cancelled)
                params.onUploadCanceled();
            else if (result instanceof Throwable)
                params.onUploadFailed((Throwable) result);
            else
                onUploaded(result);
        }

        @Override
        protected void onCancelled(Object result) {
            params.onUploadCanceled();
        }
    };

    protected MSCloudUploader(CloudUploadParams params) {
        this.params = params;
    }

    /** Uploads the source; gives what onUploaded is told. */
    protected abstract Object upload(Uri source) throws Exception;

    protected abstract void onUploaded(Object result);

    @Override
    public void cancel() {
        cancelled = true;
        task.cancel(false);
    }
}
