/*
 * Matches pictures by the lower-cased text after the last dot, so photo.JPG passes while
 * photo.jpg.tmp does not.
 */
package com.dalnevia.libfilemng.filters;

import java.util.Set;

/**
 * Passes pictures.
 */
public class ImageFilesFilter extends FileExtFilter {
    static final Set<String> EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic");

    @Override
    public Set<String> getExtensions() {
        return EXTENSIONS;
    }
}
