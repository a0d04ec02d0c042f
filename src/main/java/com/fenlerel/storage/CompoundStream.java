package com.fenlerel.storage;

import java.io.ByteArrayOutputStream;

/**
 * A stream being written into a compound file by {@link CompoundFileWriter}; its bytes are kept until
 * the file is finished.
 */
public final class CompoundStream extends ByteArrayOutputStream {

    CompoundStream() {
        super(4096);
    }
}
