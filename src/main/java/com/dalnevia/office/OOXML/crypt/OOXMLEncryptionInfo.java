/*
 * Parses an encrypted package's EncryptionInfo stream and derives the package key from a password.
 * read loads the stream from a compound file; parse picks agile (version 4.4, an XML description
 * after an eight-byte header) or standard (3.2 or 4.2, a binary header). secretKey spins the
 * password hash with salt and spin count, checks it against the encrypted verifier, and only then
 * unwraps or derives the key; createDecrypter passes that key to OOXMLDecrypter. The static
 * helpers digest, fit, cbc and passwordHash are shared with OOXMLDecrypter's encrypt path, so
 * changing them changes both reading and writing.
 */
package com.dalnevia.office.OOXML.crypt;

import android.util.Base64;

import com.dalnevia.office.exceptions.PasswordInvalidException;
import com.dalnevia.office.exceptions.UnsupportedCryptographyException;
import com.dalnevia.office.util.EmptyEntityHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.SAXParserFactory;

import org.apache.poi.poifs.POIFSException;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.util.LittleEndian;
import org.xml.sax.Attributes;

/**
 * The encryption of an Office Open XML package kept in a compound file (the EncryptionInfo stream):
 * agile encryption (AES with SHA-1 or SHA-2, password key by spinning hashes, Office 2010 and later) or
 * standard encryption (AES-ECB with SHA-1, Office 2007). Finds the package's key for a password.
 */
public final class OOXMLEncryptionInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Fixed inputs hashed with the password hash or key salt to give separate keys and IVs;
     * encrypt and secretKey must use the same ones.
     */
    static final byte[] BLOCK_VERIFIER_INPUT = {(byte) 0xfe, (byte) 0xa7, (byte) 0xd2, 0x76, 0x3b, 0x4b, (byte) 0x9e, 0x79};
    static final byte[] BLOCK_VERIFIER_VALUE = {(byte) 0xd7, (byte) 0xaa, 0x0f, 0x6d, 0x30, 0x61, 0x34, 0x4e};
    static final byte[] BLOCK_KEY = {0x14, 0x6e, 0x0b, (byte) 0xe7, (byte) 0xab, (byte) 0xac, (byte) 0xd0, (byte) 0xd6};
    static final byte[] BLOCK_HMAC_KEY = {0x72, (byte) 0xbc, (byte) 0x8e, 0x20, 0x17, (byte) 0x9e, (byte) 0xab, (byte) 0x93};
    static final byte[] BLOCK_HMAC_VALUE = {(byte) 0xa0, 0x67, 0x7f, 0x02, (byte) 0xb2, 0x2c, (byte) 0x84, 0x33};

    /** Whether the package uses agile encryption (else standard). */
    final boolean agile;
    /** The package key's parameters: salt, block size, key length in bytes, hash algorithm. */
    byte[] keySalt;
    /**
     * These defaults remain for standard packages, which set keyBytes and hashSize but keep
     * blockSize and hash; readAgile and newAgile overwrite them.
     */
    int blockSize = 16;
    int keyBytes = 16;
    String hash = "SHA1";
    int hashSize = 20;
    /** The password key's parameters. */
    byte[] passwordSalt;
    int passwordKeyBytes;
    String passwordHash;
    int passwordHashSize;
    /**
     * readStandard replaces this with 50000; agile packages take it from the XML.
     */
    int spinCount = 100000;
    int passwordBlockSize = 16;
    /**
     * The verifier input, the verifier hash and the package key, each encrypted under its own
     * password-derived key and block-padded.
     */
    byte[] encryptedVerifierInput;
    byte[] encryptedVerifierValue;
    byte[] encryptedKey;
    /** The whole EncryptionInfo stream, as read. */
    byte[] raw;

    /**
     * agile is fixed here; newAgile, readAgile or readStandard fill the rest.
     */
    private OOXMLEncryptionInfo(boolean agile) {
        this.agile = agile;
    }

    /** The parameters of a new agile encryption: AES-256, SHA-512, 100000 spins. */
    static OOXMLEncryptionInfo newAgile() {
        // Salts and encrypted values stay null for the caller to fill.
        OOXMLEncryptionInfo info = new OOXMLEncryptionInfo(true);
        info.keyBytes = 32;
        info.hash = "SHA512";
        info.hashSize = 64;
        info.passwordKeyBytes = 32;
        info.passwordHash = "SHA512";
        info.passwordHashSize = 64;
        info.spinCount = 100000;
        return info;
    }

    /** Reads the encryption of the compound file. */
    public static OOXMLEncryptionInfo read(RandomAccessFile file) throws IOException, UnsupportedCryptographyException {
        try {
            // Rewinds so the container is parsed from the start of the file.
            file.seek(0);
            POIFSFileSystem container = new POIFSFileSystem(file);
            java.io.InputStream in = container.a().a("EncryptionInfo");
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0)
                bytes.write(buffer, 0, n);
            return parse(bytes.toByteArray());
        } catch (POIFSException e) {
            throw new UnsupportedCryptographyException("The file is not an encrypted package: " + e.getMessage());
        }
    }

    /** Reads the EncryptionInfo stream. */
    static OOXMLEncryptionInfo parse(byte[] data) throws UnsupportedCryptographyException {
        // The two version numbers pick the layout; any other pair is refused.
        int major = LittleEndian.b(data, 0);
        int minor = LittleEndian.b(data, 2);
        OOXMLEncryptionInfo info;
        if (major == 4 && minor == 4) {
            info = new OOXMLEncryptionInfo(true);
            // The XML begins after the eight-byte header.
            info.readAgile(Arrays.copyOfRange(data, 8, data.length));
        } else if ((major == 3 || major == 4) && minor == 2) {
            info = new OOXMLEncryptionInfo(false);
            // readStandard gets the whole stream, since its offsets count from the start.
            info.readStandard(data);
        } else {
            throw new UnsupportedCryptographyException("Encryption version " + major + "." + minor + " can't be read");
        }
        info.raw = data;
        return info;
    }

    private void readAgile(byte[] xml) throws UnsupportedCryptographyException {
        try {
            // Namespace-aware so localName is set and encryptedKey matches despite its p: prefix.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(new ByteArrayInputStream(xml), new EmptyEntityHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes a) {
                    // Attributes are looked up without a namespace; a missing number attribute
                    // gives null, parseInt throws, and the catch below reports it as unsupported.
                    if ("keyData".equals(localName)) {
                        keySalt = decode(a.getValue("saltValue"));
                        blockSize = Integer.parseInt(a.getValue("blockSize"));
                        // keyBits is in bits: 256 gives 32 bytes.
                        keyBytes = Integer.parseInt(a.getValue("keyBits")) / 8;
                        hash = a.getValue("hashAlgorithm");
                        hashSize = Integer.parseInt(a.getValue("hashSize"));
                    } else if ("encryptedKey".equals(localName)) {
                        // Each matching element overwrites these fields, so the last one wins.
                        passwordSalt = decode(a.getValue("saltValue"));
                        passwordKeyBytes = Integer.parseInt(a.getValue("keyBits")) / 8;
                        passwordHash = a.getValue("hashAlgorithm");
                        passwordHashSize = Integer.parseInt(a.getValue("hashSize"));
                        passwordBlockSize = Integer.parseInt(a.getValue("blockSize"));
                        spinCount = Integer.parseInt(a.getValue("spinCount"));
                        encryptedVerifierInput = decode(a.getValue("encryptedVerifierHashInput"));
                        encryptedVerifierValue = decode(a.getValue("encryptedVerifierHashValue"));
                        encryptedKey = decode(a.getValue("encryptedKeyValue"));
                    }
                }
            });
        } catch (Exception e) {
            throw new UnsupportedCryptographyException("The encryption description can't be read: " + e.getMessage());
        }
        // Without an encryptedKey element there is nothing to check a password against, so the
        // package is refused here.
        if (encryptedKey == null)
            throw new UnsupportedCryptographyException("The package has no password key");
    }

    private void readStandard(byte[] data) throws UnsupportedCryptographyException {
        // The header length sits at offset 8 and the header starts at 12; the algorithm id is 8
        // bytes into the header and the key size in bits 16 bytes in.
        int headerSize = LittleEndian.c(data, 8);
        int header = 12;
        int algorithm = LittleEndian.c(data, header + 8);
        keyBytes = LittleEndian.c(data, header + 16) / 8;
        if (algorithm != 0x660E && algorithm != 0x660F && algorithm != 0x6610)
            throw new UnsupportedCryptographyException("Only AES standard encryption can be read");
        // The verifier follows the header. With salt size 16: salt at at+4 to at+20, encrypted
        // verifier at at+20 to at+36, hash size at at+36, encrypted hash at at+40 to at+72.
        int at = header + headerSize;
        int saltSize = LittleEndian.c(data, at);
        passwordSalt = Arrays.copyOfRange(data, at + 4, at + 4 + saltSize);
        encryptedVerifierInput = Arrays.copyOfRange(data, at + 4 + saltSize, at + 20 + saltSize);
        int verifierHashSize = LittleEndian.c(data, at + 20 + saltSize);
        encryptedVerifierValue = Arrays.copyOfRange(data, at + 24 + saltSize, at + 24 + saltSize + 32);
        hashSize = verifierHashSize;
        // Standard derivation always uses SHA-1, this fixed spin count and one key length for
        // password and package.
        spinCount = 50000;
        passwordHash = "SHA1";
        passwordKeyBytes = keyBytes;
    }

    static byte[] decode(String base64) {
        // Null passes through, so a missing attribute stays null and readAgile's check can see it.
        return base64 == null ? null : Base64.decode(base64, Base64.DEFAULT);
    }

    /** Whether packages with this encryption can be read. */
    public boolean isSupported() {
        try {
            // Only checks that the platform has the needed hash; an unknown name throws and gives
            // false.
            digest(agile ? passwordHash : "SHA1");
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /** The decrypter of the package for the password (a key found before may be given instead); wrong passwords throw. */
    public OOXMLDecrypter createDecrypter(String password, KeyData known) throws PasswordInvalidException, UnsupportedCryptographyException {
        // A known key skips the password hash and the verifier check; the password is then unused.
        byte[] key = known != null ? known.key : secretKey(password);
        return new OOXMLDecrypter(this, key);
    }

    /** The package's key for the password. */
    byte[] secretKey(String password) throws PasswordInvalidException, UnsupportedCryptographyException {
        try {
            if (!agile)
                return standardKey(password);
            // Decrypts the verifier input and its hash under two block keys, then compares the
            // hash of the input with the stored hash, both cut to passwordHashSize; the key is
            // unwrapped only on a match.
            byte[] h = passwordHash(password, passwordSalt, passwordHash, spinCount);
            byte[] input = cbc(false, blockKey(h, BLOCK_VERIFIER_INPUT), passwordSalt, encryptedVerifierInput);
            byte[] value = cbc(false, blockKey(h, BLOCK_VERIFIER_VALUE), passwordSalt, encryptedVerifierValue);
            // The input was block-padded when encrypted, so it is cut back to the salt length
            // before hashing.
            byte[] expected = digest(passwordHash).digest(Arrays.copyOf(input, passwordSalt.length));
            if (!Arrays.equals(Arrays.copyOf(value, passwordHashSize), Arrays.copyOf(expected, passwordHashSize)))
                throw new PasswordInvalidException();
            byte[] key = cbc(false, blockKey(h, BLOCK_KEY), passwordSalt, encryptedKey);
            // Cutting to keyBytes drops the block padding of the wrapped key.
            return Arrays.copyOf(key, keyBytes);
        } catch (GeneralSecurityException e) {
            throw new UnsupportedCryptographyException("The encryption can't be used: " + e.getMessage());
        }
    }

    /**
     * Hash of the password hash and the block, fitted with 0x36 to the password key length: a
     * 20-byte SHA-1 hash for a 32-byte key gets twelve 0x36 bytes.
     */
    private byte[] blockKey(byte[] passwordHashValue, byte[] block) throws GeneralSecurityException {
        MessageDigest md = digest(passwordHash);
        md.update(passwordHashValue);
        return fit(md.digest(block), passwordKeyBytes, (byte) 0x36);
    }

    /**
     * Hashes the spun hash with four zero bytes, XORs that into 64 bytes of 0x36 and of 0x5C, and
     * hashes each; the two 20-byte digests joined give 40 bytes, cut to keyBytes, e.g. 16 for a
     * 128-bit key.
     */
    private byte[] standardKey(String password) throws GeneralSecurityException, PasswordInvalidException {
        byte[] h = passwordHash(password, passwordSalt, "SHA1", spinCount);
        MessageDigest sha1 = digest("SHA1");
        sha1.update(h);
        byte[] hFinal = sha1.digest(new byte[4]);
        byte[] x1 = new byte[64], x2 = new byte[64];
        Arrays.fill(x1, (byte) 0x36);
        Arrays.fill(x2, (byte) 0x5C);
        for (int i = 0; i < hFinal.length; i++) {
            x1[i] ^= hFinal[i];
            x2[i] ^= hFinal[i];
        }
        byte[] d1 = digest("SHA1").digest(x1);
        byte[] d2 = digest("SHA1").digest(x2);
        byte[] both = new byte[40];
        System.arraycopy(d1, 0, both, 0, 20);
        System.arraycopy(d2, 0, both, 20, 20);
        byte[] key = Arrays.copyOf(both, keyBytes);
        // The key is tested before use: SHA-1 of the decrypted verifier must equal the first 20
        // bytes of the decrypted verifier hash.
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        // The 16-byte verifier and 32-byte hash are whole blocks, so ECB without padding accepts
        // them.
        byte[] verifier = aes.doFinal(encryptedVerifierInput);
        byte[] verifierHash = aes.doFinal(encryptedVerifierValue);
        byte[] expected = digest("SHA1").digest(verifier);
        if (!Arrays.equals(expected, Arrays.copyOf(verifierHash, 20)))
            throw new PasswordInvalidException();
        return key;
    }

    /** H0 = H(salt + password), Hn = H(n + Hn-1) spinCount times. */
    static byte[] passwordHash(String password, byte[] salt, String algorithm, int spins) throws GeneralSecurityException {
        // digest resets the MessageDigest, so each round hashes only the counter and the previous
        // hash; with zero spins the result is the first hash of salt and UTF-16LE password.
        MessageDigest md = digest(algorithm);
        md.update(salt);
        byte[] h = md.digest(password.getBytes(StandardCharsets.UTF_16LE));
        byte[] iterator = new byte[4];
        for (int k = 0; k < spins; k++) {
            LittleEndian.c(iterator, 0, k);
            md.update(iterator);
            h = md.digest(h);
        }
        return h;
    }

    static MessageDigest digest(String algorithm) throws GeneralSecurityException {
        // Accepts both the XML and Java names: SHA512 becomes SHA-512, SHA-256 stays, and null
        // means SHA-1.
        String name = algorithm == null ? "SHA-1" : algorithm.toUpperCase(java.util.Locale.ROOT);
        if (name.startsWith("SHA") && !name.contains("-"))
            name = "SHA-" + name.substring(3);
        return MessageDigest.getInstance(name);
    }

    /** The bytes cut or padded (with pad) to length. */
    static byte[] fit(byte[] bytes, int length, byte pad) {
        // copyOf already truncates or zero-fills; the loop replaces the zero fill with pad.
        byte[] out = Arrays.copyOf(bytes, length);
        for (int i = bytes.length; i < length; i++)
            out[i] = pad;
        return out;
    }

    /** AES-CBC without padding (the data is a whole number of blocks). */
    static byte[] cbc(boolean encrypt, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        // The IV is fitted to 16 bytes, so a longer hash or salt can be passed; data that is not
        // whole blocks makes doFinal throw.
        aes.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(fit(iv, 16, (byte) 0x36)));
        return aes.doFinal(data);
    }
}
