package com.fenlerel.pdf;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Progress monitoring object backed by a native handle. Clients can pass it
 * to PDF methods and read the progress values to update progress bars or dialogs.
 */
public class PDFProgressListener {

    private long _handle = 0;

    public PDFProgressListener() throws PDFError {
        PDFError.throwError(init());
    }

    private void destroy() {
        PDFHandles.release(this);
    }

    private int  init() {
        _handle = PDFHandles.handleOf(null, this);
        return PDFError.PDF_NO_ERROR;
    }

    @Override
    protected void finalize() throws Throwable {
        destroy();

        super.finalize();
    }

    public long getHandle() {
        return _handle;
    }

    public void setProgressMax(long progMax) {
        mProgressMax.set(progMax);
    }

    public void setProgress(long progress) {
        mProgress.set(progress);
    }

    public long getProgressMax() {
        return mProgressMax.get();
    }

    public long getProgress() {
        return mProgress.get();
    }

    /**
     * Atomic so progress can be written and read from different threads without extra locking.
     * Both start at 0, so check the max before dividing by it.
     */
    protected AtomicLong mProgressMax = new AtomicLong(0);
    protected AtomicLong mProgress = new AtomicLong(0);
}
