/*
 * Matches names whose text after the last dot, lower-cased, is one of six archive types, so
 * x.tar.gz passes through gz.
 */
package com.dalnevia.libfilemng.filters;

import java.util.Set;

/**
 * Passes archives.
 */
public class ArchiveFilesFilter extends FileExtFilter {
    static final Set<String> EXTENSIONS = setOf("zip", "rar", "7z", "tar", "gz", "bz2");

    @Override
    public Set<String> getExtensions() {
        return EXTENSIONS;
    }
}
