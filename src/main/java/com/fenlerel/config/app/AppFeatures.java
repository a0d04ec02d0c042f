package com.fenlerel.config.app;

/**
 * Features of this build that depend on its history or flavour.
 */
public final class AppFeatures {

    private AppFeatures() {
    }

    /**
     * Whether favourites saved by the old versions (object store "bookmarks") are read too. This
     * build follows no such version, so they are not.
     */
    public static boolean isOldBookmarksImportEnabled() {
        return false;
    }

    /** Whether the file manager's parts log what they do (the library's cache); not in this build. */
    public static boolean isDebugLogging() {
        return false;
    }
}
