/*
 * States of a folder view: List and Grid are real layouts, the others are transient states such as
 * loading or error. A mode is saved in SharedPreferences by its arrIndex and read back by matching
 * that number.
 */
package com.dalnevia.libfilemng.fragment.base;

import android.content.SharedPreferences;

import com.dalnevia.android.ui.UiUtils;

public enum DirViewMode {
    PullToRefresh(false, -4),
    Error(false, -3),
    Loading(false, -2),
    Empty(false, -1),
    List(true, 0),
    Grid(true, 1);

    /**
     * True only for List and Grid.
     */
    public final boolean isValid;
    @Deprecated
    public final int arrIndex;

    DirViewMode(boolean isValid, int arrIndex) {
        this.isValid = isValid;
        this.arrIndex = arrIndex;
    }

    public static void writeToPref(SharedPreferences preferences, String key, DirViewMode mode) {
        SharedPreferences.Editor editor = preferences.edit();
        if (mode == null) {
            editor.remove(key);
        } else {
            editor.putInt(key, mode.arrIndex);
        }

        editor.apply();
    }

    /**
     * A missing key gives defaultMode; Empty is stored as -1, the same value as a missing key, so
     * it also reads back as defaultMode.
     */
    public static DirViewMode getFromPref(SharedPreferences preferences, String key, DirViewMode defaultMode) {
        int stored = preferences.getInt(key, -1);
        if (stored == -1) {
            return defaultMode;
        } else {
            DirViewMode[] modes = values();

            for (DirViewMode mode : modes) {
                if (mode.arrIndex == stored) {
                    return mode;
                }
            }

            // A stored number matching no mode returns null after the assertion.
            UiUtils.assertTrue(false);
            return null;
        }
    }
}
