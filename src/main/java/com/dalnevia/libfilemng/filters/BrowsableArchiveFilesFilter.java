package com.dalnevia.libfilemng.filters;

import java.util.Set;

/**
 * Passes the archives the browser opens as folders.
 */
public class BrowsableArchiveFilesFilter extends FileExtFilter {
    private static final Set<String> EXTENSIONS = setOf("zip", "rar");

    @Override
    public Set<String> getExtensions() {
        return EXTENSIONS;
    }
}
