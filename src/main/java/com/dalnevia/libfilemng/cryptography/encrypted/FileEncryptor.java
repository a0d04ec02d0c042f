package com.dalnevia.libfilemng.cryptography.encrypted;

import android.net.Uri;

import com.fenlerel.io.ProgressNotificationInputStream;
import com.dalnevia.libfilemng.cryptography.CryptoSettings;
import com.dalnevia.libfilemng.cryptography.FileEncryptionException;
import com.dalnevia.office.filesList.IListEntry;

/**
 * Writes a secured (encrypted) copy of a file into a secured folder.
 */
public final class FileEncryptor {

    private FileEncryptor() {
    }

    /**
     * The secured copy of src, written under secureName into the folder destFolderUri; the
     * listener hears the bytes read. Needs the user's key: this build has no key store (see
     * CryptoSettings), so it throws FileEncryptionException.
     */
    public static IListEntry encrypt(IListEntry src, Uri destFolderUri, String secureName,
                                     ProgressNotificationInputStream.Listener listener) throws FileEncryptionException {
        if (!CryptoSettings.isEnabled() || CryptoSettings.createCipher(null) == null)
            throw new FileEncryptionException("Secure files are not available");
        throw new FileEncryptionException("Cannot secure " + src.getName());
    }
}
