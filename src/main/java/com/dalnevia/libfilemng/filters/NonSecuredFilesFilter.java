package com.dalnevia.libfilemng.filters;

import java.util.Collections;
import java.util.Set;

/**
 * Passes only files that are not secured (encrypted); decided by the entry, not by extension.
 */
public class NonSecuredFilesFilter extends FileExtFilter {

    @Override
    public Set<String> getExtensions() {
        return Collections.emptySet();
    }
}
