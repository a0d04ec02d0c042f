package com.fenlerel.io;

import com.dalnevia.office.exceptions.CanceledException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes reads through and tells the listener how many bytes have been read so far; when the
 * listener asks to abort, the next read throws CanceledException.
 */
public class ProgressNotificationInputStream extends FilterInputStream {

    public interface Listener {
        /**
         * The total count of bytes read from the stream so far.
         */
        void onBytesRead(long bytesRead);

        boolean shouldAbort();
    }

    /** The listener of an upload's progress: the same as a Listener. */
    public interface ProgressListener extends Listener {
    }

    private final Listener listener;
    private long bytesRead;

    public ProgressNotificationInputStream(InputStream in, Listener listener) {
        super(in);
        this.listener = listener;
    }

    private void checkAbort() {
        if (listener.shouldAbort())
            throw new CanceledException();
    }

    private void count(long n) {
        if (n > 0) {
            bytesRead += n;
            listener.onBytesRead(bytesRead);
        }
    }

    @Override
    public int read() throws IOException {
        checkAbort();
        int b = super.read();
        if (b >= 0)
            count(1);
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        checkAbort();
        int n = super.read(buffer, offset, length);
        count(n);
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        checkAbort();
        long skipped = super.skip(n);
        count(skipped);
        return skipped;
    }
}
