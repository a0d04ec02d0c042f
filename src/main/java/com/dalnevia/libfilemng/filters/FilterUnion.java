package com.dalnevia.libfilemng.filters;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Passes what any of its filters passes.
 */
public class FilterUnion extends FileExtFilter {
    /**
     * The browser's default: documents, browsable archives, sounds (the music player plays them) and
     * pictures (the image viewer shows them).
     */
    public static final FilterUnion DEFAULT = new FilterUnion(new DocumentsFilter(), new BrowsableArchiveFilesFilter(), new AudioFilesFilter(), new ImageFilesFilter());
    private final Set<String> extensions;

    public FilterUnion(FileExtFilter... filters) {
        Set<String> exts = new HashSet<>();
        for (FileExtFilter f : filters)
            exts.addAll(f.getExtensions());
        extensions = Collections.unmodifiableSet(exts);
    }

    @Override
    public Set<String> getExtensions() {
        return extensions;
    }
}
