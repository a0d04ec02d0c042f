package com.dalnevia.office.crypto;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encrypts what is written with block 0 of an encryption; restart begins the key stream anew (each
 * picture of a presentation starts at its beginning).
 */
public class EncryptingOutputStream extends FilterOutputStream {
    private final CryptoContext context;
    private CryptoContext.RC4 cipher;

    public EncryptingOutputStream(OutputStream out, CryptoContext context) {
        super(out);
        this.context = context;
        cipher = context.cipher(0);
    }

    public final void restart() {
        cipher = context.cipher(0);
    }

    @Override
    public void write(int b) throws IOException {
        byte[] one = {(byte) b};
        cipher.apply(one, 0, 1);
        out.write(one[0]);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        byte[] copy = new byte[len];
        System.arraycopy(b, off, copy, 0, len);
        cipher.apply(copy, 0, len);
        out.write(copy);
    }
}
