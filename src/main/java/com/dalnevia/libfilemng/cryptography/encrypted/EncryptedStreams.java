package com.dalnevia.libfilemng.cryptography.encrypted;

import com.dalnevia.office.filesList.IListEntry;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the decrypted content of secured files; not supported in this build (see CryptoSettings).
 */
public final class EncryptedStreams {

    private EncryptedStreams() {
    }

    public static InputStream openDecrypted(IListEntry entry) throws IOException {
        throw new IOException("Secured files are not supported: " + entry.getName());
    }
}
