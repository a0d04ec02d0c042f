package com.dalnevia.office.mail.data.mime.headers;

import com.fenlerel.util.ByteInput;

import java.io.EOFException;

/**
 * The tokenizer's reader over a ByteInput: one byte can be pushed back, and the end of input is
 * an EOFException that read() throws without declaring it (the tokenizer catches it).
 */
final class ByteSource {
    private final ByteInput input;
    private int pushedBack = -1;

    ByteSource(ByteInput input) {
        this.input = input;
    }

    private ByteSource(ByteInput input, int pushedBack) {
        this.input = input;
        this.pushedBack = pushedBack;
    }

    final byte read() {
        int b = pushedBack;
        pushedBack = -1;
        if (b < 0) {
            b = input.read();
        }
        if (b < 0) {
            ByteSource.<RuntimeException>throwUnchecked(new EOFException());
        }
        return (byte) b;
    }

    final void unread(byte b) {
        pushedBack = b & 0xff;
    }

    final ByteSource copy() {
        return new ByteSource(input.copy(), pushedBack);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUnchecked(Throwable t) throws T {
        throw (T) t;
    }
}
