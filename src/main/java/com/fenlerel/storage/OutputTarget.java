package com.fenlerel.storage;

import java.io.IOException;

/**
 * Where a stream of a compound file is written: from its start, or rewritten from a position.
 */
public interface OutputTarget {
    /** Starts the stream anew, empty. */
    void start();

    /** Goes on writing at a position, over what is there. */
    void seekTo(int position) throws IOException;

    void write(byte[] bytes) throws IOException;

    void write(int b) throws IOException;

    void close() throws IOException;
}
