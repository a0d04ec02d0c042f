package com.dalnevia.libfilemng.filters;

import java.util.Collections;
import java.util.Set;

/**
 * Passes only secured (encrypted) files; decided by the entry, not by extension.
 */
public class SecuredFilesFilter extends FileExtFilter {

    @Override
    public Set<String> getExtensions() {
        return Collections.emptySet();
    }
}
