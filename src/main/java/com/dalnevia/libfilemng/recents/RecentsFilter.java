package com.dalnevia.libfilemng.recents;

import com.dalnevia.libfilemng.filters.FilterUnion;

import java.util.Locale;

/**
 * Which opened files go into the recents: the documents the suite opens.
 */
public final class RecentsFilter {

    private RecentsFilter() {
    }

    public static boolean isSupported(String extension) {
        return extension != null && FilterUnion.DEFAULT.getExtensions().contains(extension.toLowerCase(Locale.ENGLISH));
    }
}
