/*
 * Sort orders for a folder listing, saved in SharedPreferences as integers.
 */
package com.dalnevia.libfilemng.fragment.base;

import android.content.SharedPreferences;

import com.dalnevia.android.ui.UiUtils;

public enum DirSort {
    Name,
    Size,
    Type,
    Modified,
    Nothing;

    /**
     * Stores the sort as ordinal + 1; a null sort removes the key.
     */
    public static void writeToPref(SharedPreferences preferences, String key, DirSort sort) {
        SharedPreferences.Editor editor = preferences.edit();
        if (sort == null) {
            editor.remove(key);
        } else {
            editor.putInt(key, sort.ordinal() + 1);
        }

        editor.apply();
    }

    public static DirSort getFromPref(SharedPreferences preferences, String key, DirSort defaultSort) {
        // A missing key reads as -1 and gives defaultSort.
        int stored = preferences.getInt(key, -1);
        if (stored == -1) {
            return defaultSort;
        } else {
            // Undoes the +1 of writeToPref, so a stored 1 gives Name; a stored 0 becomes -1, fails
            // the range check and also gives defaultSort.
            stored = stored - 1;
            if (UiUtils.assertTrue(stored >= 0 && stored < values().length)) {
                return values()[stored];
            } else {
                return defaultSort;
            }
        }
    }
}
