/*
 * Holds each encrypted part's parameters and decrypts parts on demand. decrypt hashes the password
 * into a start key, stretches it with pbkdf2 and deciphers the part. It then checks the optional
 * checksum against the plaintext and finally inflates the raw deflate data. A wrong password shows
 * up either as a checksum mismatch or as data that does not inflate, and both throw
 * PasswordInvalidException.
 */
package com.dalnevia.office.odf.crypto;

import com.dalnevia.office.exceptions.PasswordInvalidException;
import com.dalnevia.office.exceptions.UnsupportedCryptographyException;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the encrypted parts of an OpenDocument package with the password: each part's encryption
 * data from the manifest (AES-256-CBC or Blowfish CFB, a PBKDF2 key from the SHA-1 or SHA-256 hash of
 * the password, a checksum of its first kilobyte), then inflates the part.
 */
public class OdfDecrypter implements Serializable {
    private static final long serialVersionUID = 1L;

    /** How one part is encrypted. */
    public static final class Encryption implements Serializable {
        private static final long serialVersionUID = 1L;
        public String checksumType;
        public byte[] checksum;
        public String algorithm;
        public byte[] iv;
        /**
         * These defaults hold for any attribute the manifest leaves out: a SHA1 start key, a
         * 16-byte key and 1024 iterations.
         */
        public String startKeyAlgorithm = "SHA1";
        public int keySize = 16;
        public int iterations = 1024;
        public byte[] salt;
        public long size;
    }

    /** The encryption of the encrypted parts by path. */
    protected final Map<String, Encryption> encrypted = new HashMap<>();

    /** Whether the part is encrypted. */
    public boolean isEncrypted(String path) {
        return encrypted.containsKey(path);
    }

    /** Whether the package has encrypted parts. */
    public boolean hasEncryptedParts() {
        return !encrypted.isEmpty();
    }

    /** The part's content: decrypted and inflated when it is encrypted (a wrong password throws). */
    public byte[] decrypt(String path, byte[] data, String password) throws PasswordInvalidException, UnsupportedCryptographyException {
        Encryption e = encrypted.get(path);
        // An unencrypted part is returned as the same array, with no inflating.
        if (e == null)
            return data;
        if (password == null)
            throw new PasswordInvalidException();
        try {
            // Any start-key name containing "256" selects SHA-256, and everything else selects
            // SHA-1; for example, "SHA1" gives SHA-1.
            byte[] startKey = MessageDigest.getInstance(e.startKeyAlgorithm.toUpperCase(java.util.Locale.ROOT).contains("256") ? "SHA-256" : "SHA-1")
                    .digest(password.getBytes(StandardCharsets.UTF_8));
            byte[] key = pbkdf2(startKey, e.salt, e.iterations, e.keySize);
            byte[] plain;
            if (e.algorithm != null && e.algorithm.contains("aes256-cbc")) {
                Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
                aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(e.iv));
                // Only whole 16-byte blocks are deciphered: 1000 bytes give 992, and fewer than 16
                // give an empty result.
                plain = aes.doFinal(data, 0, data.length - data.length % 16);
                int pad = plain.length > 0 ? plain[plain.length - 1] & 0xFF : 0;
                // A last byte from 1 to 16 is taken as the pad length and that many bytes are cut
                // off.
                if (pad > 0 && pad <= 16)
                    plain = Arrays.copyOf(plain, plain.length - pad);
            } else {
                Cipher blowfish = Cipher.getInstance("Blowfish/CFB/NoPadding");
                blowfish.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "Blowfish"), new IvParameterSpec(e.iv));
                plain = blowfish.doFinal(data);
            }
            if (e.checksum != null) {
                String type = e.checksumType == null ? "SHA1" : e.checksumType;
                // A type containing "1k" or "1K" hashes at most the first 1024 plaintext bytes;
                // any other type hashes all of them.
                byte[] head = Arrays.copyOf(plain, Math.min(1024, plain.length));
                byte[] sum = MessageDigest.getInstance(type.contains("256") ? "SHA-256" : "SHA-1")
                        .digest(type.contains("1k") || type.contains("1K") ? head : plain);
                if (!Arrays.equals(sum, e.checksum))
                    throw new PasswordInvalidException();
            }
            return inflate(plain);
        } catch (GeneralSecurityException ex) {
            // An unavailable algorithm, or a key or IV of the wrong length, lands here.
            throw new UnsupportedCryptographyException("The part can't be decrypted: " + ex.getMessage());
        } catch (DataFormatException ex) {
            // Deciphering with a wrong key yields bytes that do not inflate, so a format error
            // counts as a wrong password.
            throw new PasswordInvalidException();
        }
    }

    private static byte[] inflate(byte[] data) throws DataFormatException {
        // nowrap expects raw deflate data with no zlib header or trailer.
        Inflater inflater = new Inflater(true);
        try {
            inflater.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3);
            byte[] buffer = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                // Without this break, truncated input would loop forever; instead the bytes
                // inflated so far are returned.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    break;
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // end() frees the inflater's native memory even when inflate throws.
            inflater.end();
        }
    }

    /** PBKDF2 with HMAC-SHA1 over raw password bytes. */
    static byte[] pbkdf2(byte[] password, byte[] salt, int iterations, int length) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(password, "HmacSHA1"));
        byte[] out = new byte[length];
        // Each block yields 20 bytes, the HMAC-SHA1 length: a 16-byte key takes 1 block, and a
        // 32-byte key takes 2.
        int blocks = (length + 19) / 20;
        for (int b = 1, at = 0; b <= blocks; b++) {
            // doFinal resets the Mac, so the salt is fed again for each block, followed by the
            // block number as four big-endian bytes.
            mac.update(salt);
            byte[] u = mac.doFinal(new byte[]{(byte) (b >> 24), (byte) (b >> 16), (byte) (b >> 8), (byte) b});
            byte[] t = u.clone();
            for (int k = 1; k < iterations; k++) {
                u = mac.doFinal(u);
                for (int i = 0; i < t.length; i++)
                    t[i] ^= u[i];
            }
            // For a 32-byte key, the first block gives 20 bytes and the second gives the remaining
            // 12.
            int n = Math.min(20, length - at);
            System.arraycopy(t, 0, out, at, n);
            at += n;
        }
        return out;
    }
}
