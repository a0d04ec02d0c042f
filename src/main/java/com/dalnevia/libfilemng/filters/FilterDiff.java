/*
 * Takes the difference of the two extension sets once, at construction. An include filter with an
 * empty set yields an empty set, which matchScore treats as passing every name; excluding an empty
 * set removes nothing.
 */
package com.dalnevia.libfilemng.filters;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Passes what the first filter passes and the second does not.
 */
public class FilterDiff extends FileExtFilter {
    private final Set<String> extensions;

    public FilterDiff(FileExtFilter include, FileExtFilter exclude) {
        Set<String> exts = new HashSet<>(include.getExtensions());
        exts.removeAll(exclude.getExtensions());
        extensions = Collections.unmodifiableSet(exts);
    }

    @Override
    public Set<String> getExtensions() {
        return extensions;
    }
}
