package com.dalnevia.office.crypto;

/**
 * Decrypts a stream of block 0 of an encryption (a presentation's pictures): seek sets where in
 * the key stream the next bytes are.
 */
public class DecryptionStream {
    private final CryptoContext context;
    private CryptoContext.RC4 cipher;

    public DecryptionStream(CryptoContext context) {
        this.context = context;
        cipher = context.cipher(0);
    }

    public final void seek(long position) {
        cipher = context.cipher(0);
        cipher.skip((int) position);
    }

    /** Decrypts the bytes in place, going on with the key stream. */
    public final void decrypt(byte[] data) {
        cipher.apply(data, 0, data.length);
    }

    public final void decrypt(byte[] data, int offset, int length) {
        cipher.apply(data, offset, length);
    }
}
