package com.dalnevia.libfilemng.cryptography;

import javax.crypto.Cipher;

/**
 * State of the secure-files feature (files encrypted into "secured" folders). This build has no
 * key store for it, so the feature is not available: no entry counts as encrypted and no cipher is
 * made.
 */
public final class CryptoSettings {

    private CryptoSettings() {
    }

    /**
     * Whether secured files can be recognised and opened here.
     */
    public static boolean isCryptoAvailable() {
        return false;
    }

    /**
     * A cipher that decrypts secured files with the given key (null: the user's key); null while
     * the feature is not available.
     */
    public static Cipher createCipher(byte[] key) {
        return null;
    }
}
