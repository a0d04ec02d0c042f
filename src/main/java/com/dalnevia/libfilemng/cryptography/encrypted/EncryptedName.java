package com.dalnevia.libfilemng.cryptography.encrypted;

import com.fenlerel.util.FileUtils;

/**
 * The header of a secured file: the original (plain) file name and the size of the header that
 * precedes the encrypted content. Secured files carry the extension "fc".
 */
public class EncryptedName {

    public final String originalName;
    public final long headerSize;

    public EncryptedName(String originalName, long headerSize) {
        this.originalName = originalName;
        this.headerSize = headerSize;
    }

    public String getOriginalName() {
        return originalName;
    }

    /** Same as getOriginalName. */
    public String getPlainName() {
        return originalName;
    }

    /** Same as isEncryptedFileName. */
    public static boolean isEncrypted(String name) {
        return isEncryptedFileName(name);
    }

    /**
     * Whether the name is that of a secured file (extension "fc", any case).
     */
    public static boolean isEncryptedFileName(String name) {
        return name != null && "fc".equalsIgnoreCase(FileUtils.getExtensionNoDot(name));
    }
}
