/*
 * Builds and parses an encryption record's payload. It is laid out as a 12-byte prefix, a header
 * whose size is stored at offset 8, then a verifier block. The constructor that takes a
 * CryptoContext fills this layout with the context's key size, salt, encrypted verifier and
 * verifier hash. a(String) reads the same offsets back and passes them, with a password, to
 * CryptoContext.open. The on-disk offset is only stored and returned.
 */
package org.apache.poi.hslf.record;

import java.util.Map;

import com.dalnevia.office.crypto.CryptoContext;

import org.apache.poi.util.LittleEndian;

/**
 * The encryption of a document: RC4 CryptoAPI, version 2.2 (or 3.2, 4.2), with its header (key
 * size) and verifier (salt, encrypted verifier and verifier hash).
 */
public class CryptSession10Container extends RecordAtom implements PositionDependentRecord {
    private static final String CSP = "Microsoft Enhanced Cryptographic Provider v1.0\0";
    private int lastOnDiskOffset;

    protected CryptSession10Container(byte[] source, int start, int len) {
        super(source, start, len);
    }

    /** The record of a new encryption. */
    public CryptSession10Container(CryptoContext context) {
        super(0, RecordTypes.CryptSession10Container.typeID, 0);
        _header = a(0xF, 0, RecordTypes.CryptSession10Container.typeID, 0);
        byte[] csp = CSP.getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
        // The header is 32 fixed bytes plus the provider name as UTF-16LE, with the name's
        // terminating \0 included.
        int headerSize = 32 + csp.length;
        // Payload size is the 12-byte prefix, the header, a 4-byte salt size, 16-byte salt,
        // 16-byte encrypted verifier, 4-byte hash size and 20-byte hash.
        _data = new byte[12 + headerSize + 4 + 16 + 16 + 4 + 20];
        LittleEndian.b(_data, 0, 2);
        LittleEndian.b(_data, 2, 2);
        LittleEndian.c(_data, 4, 0x04);
        LittleEndian.c(_data, 8, headerSize);
        int h = 12;
        LittleEndian.c(_data, h, 0x04);
        LittleEndian.c(_data, h + 8, 0x6801);
        LittleEndian.c(_data, h + 12, 0x8004);
        LittleEndian.c(_data, h + 16, context.keySizeBits);
        LittleEndian.c(_data, h + 20, 1);
        System.arraycopy(csp, 0, _data, h + 32, csp.length);
        // v is where the verifier block starts: salt at v+4, encrypted verifier at v+20, hash at
        // v+40.
        int v = h + headerSize;
        LittleEndian.c(_data, v, 16);
        System.arraycopy(context.salt, 0, _data, v + 4, 16);
        System.arraycopy(context.encryptedVerifier, 0, _data, v + 20, 16);
        LittleEndian.c(_data, v + 36, 20);
        System.arraycopy(context.encryptedVerifierHash, 0, _data, v + 40, 20);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.CryptSession10Container.typeID;
    }

    /** The encryption for a password, or null when the password is wrong. */
    public final CryptoContext a(String password) {
        int headerSize = LittleEndian.c(_data, 8);
        // The key size sits at header offset 16, where the constructor writes context.keySizeBits.
        int keySize = LittleEndian.c(_data, 12 + 16);
        int v = 12 + headerSize;
        // The hash ends at v+60, so a payload shorter than that yields null instead of reading out
        // of bounds.
        if (v + 60 > _data.length) return null;
        byte[] salt = java.util.Arrays.copyOfRange(_data, v + 4, v + 20);
        byte[] verifier = java.util.Arrays.copyOfRange(_data, v + 20, v + 36);
        byte[] hash = java.util.Arrays.copyOfRange(_data, v + 40, v + 60);
        return CryptoContext.open(salt, verifier, hash, keySize, password);
    }

    @Override
    public int getLastOnDiskOffset() {
        return lastOnDiskOffset;
    }

    @Override
    public void setLastOnDiskOffset(int offset) {
        lastOnDiskOffset = offset;
    }

    @Override
    public void updateOtherRecordReferences(Map<Integer, Integer> oldToNewOffsets) {
    }
}
