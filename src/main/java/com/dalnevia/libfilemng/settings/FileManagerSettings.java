package com.dalnevia.libfilemng.settings;

/**
 * File-manager settings the build fixes.
 */
public final class FileManagerSettings {

    private FileManagerSettings() {
    }

    /**
     * Whether deleted files may go to the trash. This build has no trash screen to restore them
     * from, so deleting removes them.
     */
    public static boolean isTrashEnabled() {
        return false;
    }
}
