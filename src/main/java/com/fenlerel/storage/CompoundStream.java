package com.fenlerel.storage;

import java.io.ByteArrayOutputStream;

/**
 * A stream being written into a compound file by {@link CompoundFileWriter}; its bytes are kept until
 * the file is finished.
 */
public final class CompoundStream extends ByteArrayOutputStream implements OutputTarget {

    CompoundStream() {
        super(4096);
    }

    @Override
    public void start() {
        reset();
    }

    /** Goes on writing at a position: what follows it is written over or dropped. */
    @Override
    public void seekTo(int position) {
        count = Math.max(0, Math.min(position, count));
    }
}
