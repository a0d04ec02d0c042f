package com.dalnevia.office;

import com.fenlerel.prefs.PreferenceFactory;

/**
 * The user's file browser settings ("filebrowser_settings").
 */
public final class AppSettings {

    private AppSettings() {
    }

    /**
     * Whether files and folders whose names start with a dot are listed.
     */
    public static boolean isShowHiddenFiles() {
        return PreferenceFactory.get("filebrowser_settings").getBoolean("show_hidden_files", false);
    }
}
