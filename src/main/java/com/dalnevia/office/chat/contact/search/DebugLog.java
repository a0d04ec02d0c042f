package com.dalnevia.office.chat.contact.search;

import android.util.Log;

import java.util.Arrays;

/**
 * The contact search's debug log (the Android log).
 */
public final class DebugLog {
    private DebugLog() {
    }

    public static void log(Object... items) {
        Log.d("ContactSearch", Arrays.toString(items));
    }
}
