package com.dalnevia.office.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * RC4 CryptoAPI encryption of the binary office formats: the salt and verifier of the file's
 * encryption header, the key derived from the password (SHA-1 of salt and password), and an RC4
 * cipher for each block (SHA-1 of that key and the block number, cut to the key size).
 */
public class CryptoContext {
    public final byte[] salt;
    public final byte[] encryptedVerifier;
    public final byte[] encryptedVerifierHash;
    public final int keySizeBits;
    private final byte[] baseKey;

    private CryptoContext(byte[] salt, byte[] encryptedVerifier, byte[] encryptedVerifierHash, int keySizeBits,
            String password) {
        this.salt = salt;
        this.encryptedVerifier = encryptedVerifier;
        this.encryptedVerifierHash = encryptedVerifierHash;
        this.keySizeBits = keySizeBits == 0 ? 40 : keySizeBits;
        baseKey = sha1(salt, password.getBytes(StandardCharsets.UTF_16LE));
    }

    /** The context of a file's header for a password, or null when the password is wrong. */
    public static CryptoContext open(byte[] salt, byte[] encryptedVerifier, byte[] encryptedVerifierHash,
            int keySizeBits, String password) {
        CryptoContext c = new CryptoContext(salt, encryptedVerifier, encryptedVerifierHash, keySizeBits, password);
        RC4 rc4 = c.cipher(0);
        byte[] verifier = encryptedVerifier.clone();
        rc4.apply(verifier, 0, verifier.length);
        byte[] hash = encryptedVerifierHash.clone();
        rc4.apply(hash, 0, hash.length);
        byte[] expected = sha1(verifier);
        return Arrays.equals(Arrays.copyOf(hash, expected.length), expected) ? c : null;
    }

    /** A new context for a password: a random salt and verifier, 128-bit keys. */
    public static CryptoContext create(String password) {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[16];
        byte[] verifier = new byte[16];
        random.nextBytes(salt);
        random.nextBytes(verifier);
        CryptoContext c = new CryptoContext(salt, new byte[16], new byte[20], 128, password);
        byte[] hash = sha1(verifier);
        RC4 rc4 = c.cipher(0);
        rc4.apply(verifier, 0, 16);
        rc4.apply(hash, 0, 20);
        System.arraycopy(verifier, 0, c.encryptedVerifier, 0, 16);
        System.arraycopy(hash, 0, c.encryptedVerifierHash, 0, 20);
        return c;
    }

    /** The cipher of a block, at its start. */
    public final RC4 cipher(int block) {
        byte[] b = {(byte) block, (byte) (block >>> 8), (byte) (block >>> 16), (byte) (block >>> 24)};
        byte[] key = Arrays.copyOf(sha1(baseKey, b), keySizeBits / 8);
        if (keySizeBits == 40) key = Arrays.copyOf(key, 16);
        return new RC4(key);
    }

    static byte[] sha1(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            for (byte[] p : parts) md.update(p);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The RC4 stream cipher. */
    public static final class RC4 {
        private final int[] s = new int[256];
        private int i;
        private int j;

        RC4(byte[] key) {
            for (int k = 0; k < 256; k++) s[k] = k;
            for (int k = 0, m = 0; k < 256; k++) {
                m = (m + s[k] + (key[k % key.length] & 0xFF)) & 0xFF;
                int t = s[k];
                s[k] = s[m];
                s[m] = t;
            }
        }

        /** Encrypts or decrypts bytes in place, going on with the key stream. */
        public void apply(byte[] data, int offset, int length) {
            for (int k = offset; k < offset + length; k++) {
                i = (i + 1) & 0xFF;
                j = (j + s[i]) & 0xFF;
                int t = s[i];
                s[i] = s[j];
                s[j] = t;
                data[k] ^= (byte) s[(s[i] + s[j]) & 0xFF];
            }
        }

        /** Skips bytes of the key stream. */
        public void skip(int length) {
            apply(new byte[length], 0, length);
        }
    }
}
