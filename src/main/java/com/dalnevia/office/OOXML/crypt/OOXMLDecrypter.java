/*
 * Turns an encrypted package's compound file into the plain zip and back.
 * OOXMLEncryptionInfo.createDecrypter or encrypt builds an instance from parsed parameters and a
 * key; setInput must then be called before decrypt, which reads the whole EncryptedPackage stream
 * into memory and writes the plain bytes to a file. Agile packages are handled in 4096-byte
 * segments, each with its own IV from the key salt and the segment index. Standard packages are
 * decrypted in one AES-ECB pass. encrypt runs the reverse path: new salts and key, the key wrapped
 * under the password, the zip encrypted in segments, an HMAC, and a new compound file.
 */
package com.dalnevia.office.OOXML.crypt;

import android.util.Base64;

import com.dalnevia.office.exceptions.UnsupportedCryptographyException;
import com.fenlerel.storage.CompoundFileWriter;
import com.fenlerel.storage.CompoundStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.poi.poifs.POIFSException;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.util.LittleEndian;

/**
 * Opens and writes an encrypted Office Open XML package: the key of the package (found from its
 * password) decrypts the EncryptedPackage stream of a compound file into the zip package, and
 * encrypts a zip package into a new compound file (agile encryption, AES-256 with SHA-512).
 */
public final class OOXMLDecrypter implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Plain bytes per segment; encrypt and decrypt must agree on it, because a segment's IV
     * depends only on its index.
     */
    private static final int SEGMENT = 4096;
    private final OOXMLEncryptionInfo info;
    /**
     * Stored as given, not copied; getKeyData hands out copies, since the KeyData constructor
     * clones.
     */
    private final byte[] key;
    /**
     * Transient, so a deserialized decrypter has no input and decrypt throws until setInput is
     * called again.
     */
    private transient RandomAccessFile input;

    OOXMLDecrypter(OOXMLEncryptionInfo info, byte[] key) {
        this.info = info;
        this.key = key;
    }

    /** The key, to open the package again without its password. */
    public KeyData getKeyData() {
        return new KeyData(key);
    }

    /** The encrypted file to read. */
    public void setInput(RandomAccessFile file) {
        this.input = file;
    }

    /** Decrypts the package of the input into the file. */
    public void decrypt(File out) throws IOException, UnsupportedCryptographyException {
        if (input == null)
            throw new IOException("No encrypted file to read");
        byte[] data;
        try {
            // Rewinds so the container is parsed from the start, whatever position an earlier
            // reader of the same file left.
            input.seek(0);
            POIFSFileSystem container = new POIFSFileSystem(input);
            InputStream in = container.a().a("EncryptedPackage");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0)
                bytes.write(buffer, 0, n);
            data = bytes.toByteArray();
        } catch (POIFSException e) {
            // Container errors are reported as unsupported cryptography rather than as a plain I/O
            // failure.
            throw new UnsupportedCryptographyException("The file has no encrypted package: " + e.getMessage());
        }
        // The stream opens with the plain package's size; the cipher text follows at offset 8 and
        // is block-padded, so this size bounds what is written.
        long size = LittleEndian.g(data, 0);
        try (OutputStream out2 = new FileOutputStream(out)) {
            if (info.agile) {
                long written = 0;
                // Segment k starts at 8 + 4096k. Example: size 10001 was stored as 4096 + 4096 +
                // 1824 bytes (1809 padded to 16); the third segment decrypts 1824 bytes and keeps
                // 1809.
                for (int segment = 0, at = 8; at < data.length && written < size; segment++, at += SEGMENT) {
                    int length = Math.min(SEGMENT, data.length - at);
                    // A tail shorter than a block is dropped, because cbc uses no padding and
                    // would throw on it.
                    length -= length % info.blockSize;
                    byte[] plain = OOXMLEncryptionInfo.cbc(false, key, segmentIv(info, segment), Arrays.copyOfRange(data, at, at + length));
                    // Keeps only the bytes still owed to size, so padding in the last segment is
                    // never written.
                    int keep = (int) Math.min(plain.length, size - written);
                    out2.write(plain, 0, keep);
                    written += keep;
                }
            } else {
                // Standard packages are one AES-ECB run with no IV; the bytes after the size field
                // are cut to whole 16-byte blocks and the output to size.
                Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
                aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
                int length = data.length - 8;
                length -= length % 16;
                byte[] plain = aes.doFinal(data, 8, length);
                out2.write(plain, 0, (int) Math.min(size, plain.length));
            }
        } catch (GeneralSecurityException e) {
            throw new UnsupportedCryptographyException("The package can't be decrypted: " + e.getMessage());
        }
    }

    /**
     * IV of a segment: hash of the key salt followed by a four-byte field filled from the segment
     * index, fitted to the block size; a 64-byte SHA-512 hash keeps its first 16 bytes.
     */
    private static byte[] segmentIv(OOXMLEncryptionInfo info, int segment) throws GeneralSecurityException {
        MessageDigest md = OOXMLEncryptionInfo.digest(info.hash);
        md.update(info.keySalt);
        byte[] index = new byte[4];
        LittleEndian.c(index, 0, segment);
        return OOXMLEncryptionInfo.fit(md.digest(index), info.blockSize, (byte) 0x36);
    }

    /**
     * Encrypts the zip package into the compound file target with the password (agile encryption);
     * answers the decrypter of the new file.
     */
    public static OOXMLDecrypter encrypt(File zip, File target, String password) throws IOException {
        try {
            SecureRandom random = new SecureRandom();
            // Fresh salts on each call, so the same password and zip give a different file each
            // time.
            OOXMLEncryptionInfo info = newAgile(random);
            byte[] key = new byte[info.keyBytes];
            // The package key is random and the password only wraps it, so the returned decrypter
            // needs no password derivation.
            random.nextBytes(key);
            byte[] h = OOXMLEncryptionInfo.passwordHash(password, info.passwordSalt, info.passwordHash, info.spinCount);
            byte[] verifier = new byte[info.passwordSalt.length];
            // A random verifier of salt length and its hash, both encrypted, let secretKey tell a
            // wrong password before unwrapping the key.
            random.nextBytes(verifier);
            byte[] verifierHash = OOXMLEncryptionInfo.digest(info.passwordHash).digest(verifier);
            // Each value is wrapped with the password salt as IV under its own block key; pad
            // rounds it to whole blocks, e.g. the 64-byte hash stays 64 and the 32-byte key stays
            // 32.
            info.encryptedVerifierInput = OOXMLEncryptionInfo.cbc(true, blockKey(info, h, OOXMLEncryptionInfo.BLOCK_VERIFIER_INPUT), info.passwordSalt, pad(verifier, info.blockSize));
            info.encryptedVerifierValue = OOXMLEncryptionInfo.cbc(true, blockKey(info, h, OOXMLEncryptionInfo.BLOCK_VERIFIER_VALUE), info.passwordSalt, pad(verifierHash, info.blockSize));
            info.encryptedKey = OOXMLEncryptionInfo.cbc(true, blockKey(info, h, OOXMLEncryptionInfo.BLOCK_KEY), info.passwordSalt, pad(key, info.blockSize));

            // The whole zip and its encrypted copy are held in memory together.
            byte[] plain = Files.readAllBytes(zip.toPath());
            ByteArrayOutputStream pkg = new ByteArrayOutputStream();
            byte[] size = new byte[8];
            // An eight-byte size field built from the plain length leads the stream, as decrypt
            // expects.
            LittleEndian.a(size, 0, (long) plain.length);
            pkg.write(size);
            // Each 4096-byte chunk is encrypted separately with its segment IV; only the last can
            // be short, and pad zero-fills it to a block.
            for (int segment = 0, at = 0; at < plain.length; segment++, at += SEGMENT) {
                byte[] chunk = pad(Arrays.copyOfRange(plain, at, Math.min(plain.length, at + SEGMENT)), info.blockSize);
                pkg.write(OOXMLEncryptionInfo.cbc(true, key, segmentIv(info, segment), chunk));
            }
            byte[] encryptedPackage = pkg.toByteArray();

            // data integrity: an HMAC of the encrypted package under a random key, both encrypted
            byte[] hmacKey = new byte[info.hashSize];
            random.nextBytes(hmacKey);
            // The Java digest name without its dash gives the MAC name: SHA512 becomes SHA-512,
            // then HmacSHA512.
            Mac mac = Mac.getInstance("Hmac" + OOXMLEncryptionInfo.digest(info.hash).getAlgorithm().replace("-", ""));
            mac.init(new SecretKeySpec(hmacKey, mac.getAlgorithm()));
            // The HMAC covers the stream as stored, size field included.
            byte[] hmacValue = mac.doFinal(encryptedPackage);
            // Both integrity values are encrypted with the package key, each under an IV from the
            // key salt and its own block constant.
            byte[] encryptedHmacKey = OOXMLEncryptionInfo.cbc(true, key, integrityIv(info, OOXMLEncryptionInfo.BLOCK_HMAC_KEY), pad(hmacKey, info.blockSize));
            byte[] encryptedHmacValue = OOXMLEncryptionInfo.cbc(true, key, integrityIv(info, OOXMLEncryptionInfo.BLOCK_HMAC_VALUE), pad(hmacValue, info.blockSize));

            CompoundFileWriter writer = new CompoundFileWriter(target);
            CompoundStream infoStream = writer.createStream("EncryptionInfo");
            // The first four bytes give version 4.4, which parse reads as agile; parse skips all
            // eight bytes before reading the XML.
            infoStream.write(new byte[]{4, 0, 4, 0, 0x40, 0, 0, 0});
            infoStream.write(descriptor(info, encryptedHmacKey, encryptedHmacValue).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            writer.createStream("EncryptedPackage").write(encryptedPackage);
            DataSpaces.write(writer);
            writer.finish();
            // The returned decrypter has no input yet; setInput with the new file is needed before
            // decrypt.
            return new OOXMLDecrypter(info, key);
        } catch (GeneralSecurityException e) {
            throw new IOException("The package can't be encrypted: " + e.getMessage(), e);
        }
    }

    /**
     * Both salts are 16 random bytes, matching the saltSize the descriptor writes.
     */
    private static OOXMLEncryptionInfo newAgile(SecureRandom random) {
        OOXMLEncryptionInfo info = OOXMLEncryptionInfo.newAgile();
        info.keySalt = new byte[16];
        random.nextBytes(info.keySalt);
        info.passwordSalt = new byte[16];
        random.nextBytes(info.passwordSalt);
        return info;
    }

    /**
     * Same derivation as OOXMLEncryptionInfo.blockKey: hash of h and the block, fitted to the
     * password key length, so 64 SHA-512 bytes are cut to 32.
     */
    private static byte[] blockKey(OOXMLEncryptionInfo info, byte[] h, byte[] block) throws GeneralSecurityException {
        MessageDigest md = OOXMLEncryptionInfo.digest(info.passwordHash);
        md.update(h);
        return OOXMLEncryptionInfo.fit(md.digest(block), info.passwordKeyBytes, (byte) 0x36);
    }

    /**
     * Hash of the key salt and the block, fitted to the block size, giving the IV of each
     * integrity value.
     */
    private static byte[] integrityIv(OOXMLEncryptionInfo info, byte[] block) throws GeneralSecurityException {
        MessageDigest md = OOXMLEncryptionInfo.digest(info.hash);
        md.update(info.keySalt);
        return OOXMLEncryptionInfo.fit(md.digest(block), info.blockSize, (byte) 0x36);
    }

    /**
     * Rounds up to whole blocks and never below one block, zero-filling: 20 bytes with block 16
     * give 32, and empty input gives one zero block.
     */
    private static byte[] pad(byte[] data, int block) {
        int length = (data.length + block - 1) / block * block;
        return Arrays.copyOf(data, Math.max(length, block));
    }

    private static String b64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Hard-codes the parameters newAgile sets (16-byte blocks and salts, 256-bit keys, SHA-512),
     * so a change there must be matched here; only salts, spin count and encrypted values vary.
     */
    private static String descriptor(OOXMLEncryptionInfo info, byte[] hmacKey, byte[] hmacValue) {
        String params = "blockSize=\"16\" keyBits=\"256\" hashSize=\"64\" cipherAlgorithm=\"AES\" cipherChaining=\"ChainingModeCBC\" hashAlgorithm=\"SHA512\"";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n"
                + "<encryption xmlns=\"http://schemas.microsoft.com/office/2006/encryption\" xmlns:p=\"http://schemas.microsoft.com/office/2006/keyEncryptor/password\">"
                + "<keyData saltSize=\"16\" " + params + " saltValue=\"" + b64(info.keySalt) + "\"/>"
                + "<dataIntegrity encryptedHmacKey=\"" + b64(hmacKey) + "\" encryptedHmacValue=\"" + b64(hmacValue) + "\"/>"
                + "<keyEncryptors><keyEncryptor uri=\"http://schemas.microsoft.com/office/2006/keyEncryptor/password\">"
                + "<p:encryptedKey spinCount=\"" + info.spinCount + "\" saltSize=\"16\" " + params + " saltValue=\"" + b64(info.passwordSalt) + "\""
                + " encryptedVerifierHashInput=\"" + b64(info.encryptedVerifierInput) + "\""
                + " encryptedVerifierHashValue=\"" + b64(info.encryptedVerifierValue) + "\""
                + " encryptedKeyValue=\"" + b64(info.encryptedKey) + "\"/>"
                + "</keyEncryptor></keyEncryptors></encryption>";
    }
}
