/*
 * Builds its extension set once, when the class loads, as the documents filter's set minus the
 * three iWork extensions, so any change to either of those sets carries over here.
 */
package com.dalnevia.libfilemng.filters;

import java.util.HashSet;
import java.util.Set;

/**
 * The documents filter without iWork files (pages, numbers, key).
 */
public class DocumentsFilterExcludeIWorksFiles extends FileExtFilter {
    private static final Set<String> EXTENSIONS;

    static {
        Set<String> exts = new HashSet<>(DocumentsFilter.EXTENSIONS);
        exts.removeAll(DocumentsFilter.IWORK);
        EXTENSIONS = java.util.Collections.unmodifiableSet(exts);
    }

    @Override
    public Set<String> getExtensions() {
        return EXTENSIONS;
    }
}
