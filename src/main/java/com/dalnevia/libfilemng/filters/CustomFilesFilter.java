/*
 * Holds a caller-chosen extension set, copied into an unmodifiable set so later changes to the
 * caller's collection do not reach the filter.
 */
package com.dalnevia.libfilemng.filters;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Passes the given extensions.
 */
public class CustomFilesFilter extends FileExtFilter {
    private final Set<String> extensions;

    /**
     * Entries must be lower case without the dot, because matchScore lower-cases the name's
     * suffix, so "PDF" would never match; an empty set passes every name.
     */
    public CustomFilesFilter(Set<String> extensions) {
        this.extensions = Collections.unmodifiableSet(new HashSet<>(extensions));
    }

    public CustomFilesFilter(String... extensions) {
        this(new HashSet<>(java.util.Arrays.asList(extensions)));
    }

    @Override
    public Set<String> getExtensions() {
        return extensions;
    }
}
