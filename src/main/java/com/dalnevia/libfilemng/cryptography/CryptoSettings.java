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
     * Whether the user has turned secure files on; never while the feature is not available.
     */
    public static boolean isEnabled() {
        return isCryptoAvailable();
    }

    /**
     * Same as isEnabled, under the name the visibility checks use.
     */
    public static boolean isEncryptionEnabled() {
        return isEnabled();
    }

    /**
     * Whether the user's key is unlocked for this session.
     */
    public static boolean isUnlocked() {
        return false;
    }

    /**
     * Unlocks the user's key for this session; without the feature there is no key to unlock.
     */
    public static void unlock() {
        if (!isCryptoAvailable())
            throw new IllegalStateException("Secure files are not available");
    }

    /**
     * A file was secured: counted for the feature's statistics; nothing to count without it.
     */
    public static void onFileSecured() {
    }

    /**
     * A cipher that decrypts secured files with the given key (null: the user's key); null while
     * the feature is not available.
     */
    public static Cipher createCipher(byte[] key) {
        return null;
    }
}
