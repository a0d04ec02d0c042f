/*
 * One shared instance whose empty extension set makes the inherited matchScore return 1 for every
 * name, with or without an extension.
 */
package com.dalnevia.libfilemng.filters;

import java.util.Collections;
import java.util.Set;

/**
 * Passes every file (no extensions given).
 */
public final class AllFilesFilter extends FileExtFilter {
    private static final AllFilesFilter INSTANCE = new AllFilesFilter();

    public static AllFilesFilter getInstance() {
        return INSTANCE;
    }

    @Override
    public Set<String> getExtensions() {
        return Collections.emptySet();
    }
}
