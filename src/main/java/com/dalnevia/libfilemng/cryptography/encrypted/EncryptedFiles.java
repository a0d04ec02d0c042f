package com.dalnevia.libfilemng.cryptography.encrypted;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;

/**
 * Reads the header of secured files. Secured files are not supported in this build (see
 * CryptoSettings), so no stream is taken for one.
 */
public final class EncryptedFiles {

    private EncryptedFiles() {
    }

    /**
     * Whether the stream starts with the signature of a secured file.
     */
    public static boolean isLockedSignature(InputStream in) throws IOException {
        return false;
    }

    /**
     * The header of the secured file in the stream, or null when it cannot be read.
     */
    public static EncryptedName readEncryptedName(InputStream in, Cipher cipher, boolean keepOpen) throws IOException {
        return null;
    }
}
