package com.dalnevia.libfilemng.settings;

/**
 * Settings of the file-manager library that the build fixes. Favourites (bookmarks) are part of
 * this build: the home list shows them and the entry menu adds and removes them.
 */
public final class LibSettings {

    private LibSettings() {
    }

    public static boolean isBookmarksEnabled() {
        return true;
    }
}
