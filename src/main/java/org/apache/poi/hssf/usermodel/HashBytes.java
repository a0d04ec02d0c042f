package org.apache.poi.hssf.usermodel;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Bytes of a password hash or salt, written in files as Base64.
 */
public class HashBytes {

    /** A salted password hash as Office files keep it: value, algorithm, salt and spin count. */
    public static final class Salted {
        public HashBytes value;
        public String algorithm;
        public HashBytes salt;
        public long spinCount = -1;

        /** Sets all four. */
        public void set(HashBytes hashValue, String algorithmName, HashBytes saltValue, long spins) {
            value = hashValue;
            algorithm = algorithmName;
            salt = saltValue;
            spinCount = spins;
        }
    }

    private final byte[] bytes;

    public HashBytes(byte[] bytes) {
        this.bytes = bytes == null ? new byte[0] : bytes.clone();
    }

    /** The bytes as Base64. */
    public String a() {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** The bytes. */
    public byte[] b() {
        return bytes.clone();
    }

    /** The bytes of a Base64 text, or null for no text. */
    public static HashBytes a(String base64) {
        if (base64 == null)
            return null;
        return new HashBytes(Base64.decode(base64, Base64.DEFAULT));
    }

    /**
     * The hash of a password as Office files keep it: the algorithm (SHA-512, SHA-256, SHA-1, MD5, ...)
     * over the salt and the password's UTF-16LE bytes, then spinCount times over the hash and the
     * iteration's number (4 bytes, little-endian).
     */
    public static HashBytes a(char[] password, String algorithm, HashBytes salt, long spinCount) {
        try {
            MessageDigest digest = MessageDigest.getInstance(javaName(algorithm));
            if (salt != null)
                digest.update(salt.bytes);
            byte[] hash = digest.digest(new String(password).getBytes(StandardCharsets.UTF_16LE));
            byte[] iterator = new byte[4];
            for (long k = 0; k < spinCount; k++) {
                iterator[0] = (byte) k;
                iterator[1] = (byte) (k >> 8);
                iterator[2] = (byte) (k >> 16);
                iterator[3] = (byte) (k >> 24);
                digest.update(hash);
                hash = digest.digest(iterator);
            }
            return new HashBytes(hash);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    private static String javaName(String algorithm) {
        if (algorithm == null)
            return "SHA-512";
        String name = algorithm.toUpperCase(java.util.Locale.ROOT);
        if (name.startsWith("SHA") && !name.contains("-"))
            return "SHA-" + name.substring(3);
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HashBytes && Arrays.equals(bytes, ((HashBytes) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
