package com.dalnevia.office;

import com.fenlerel.PermissionResultCallback;

/**
 * The storage permission asked for before joining a presentation: once granted, the settings
 * screen repeats the tap (item 13) when it resumes.
 */
final class PermissionCallback implements PermissionResultCallback {
    private final OfficePreferences preferences;

    PermissionCallback(OfficePreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public void onResult(boolean granted) {
        if (granted) {
            preferences.pendingSettingId = 13;
        }
    }
}
