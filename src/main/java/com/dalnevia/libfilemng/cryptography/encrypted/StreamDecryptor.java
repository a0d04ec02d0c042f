package com.dalnevia.libfilemng.cryptography.encrypted;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the header of a secured file to recover its original name. Secured files are not
 * supported in this build (see CryptoSettings), so no header is recognised.
 */
public final class StreamDecryptor {

    private StreamDecryptor() {
    }

    /**
     * The header of the secured file in the stream, or null when it is not recognised.
     */
    public static EncryptedName decrypt(InputStream in, String fileName) throws IOException {
        return null;
    }
}
