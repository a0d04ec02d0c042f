/*
 * Matches videos by the lower-cased text after the last dot, so clip.MOV passes and a name with no
 * dot fails.
 */
package com.dalnevia.libfilemng.filters;

import java.util.Set;

/**
 * Passes videos.
 */
public class VideoFilesFilter extends FileExtFilter {
    static final Set<String> EXTENSIONS = setOf("mp4", "3gp", "mkv", "webm", "avi", "mov", "m4v");

    @Override
    public Set<String> getExtensions() {
        return EXTENSIONS;
    }
}
