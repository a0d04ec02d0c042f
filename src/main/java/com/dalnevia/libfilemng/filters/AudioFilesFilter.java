/*
 * Matches sound files by the text after the last dot, compared in lower case, so SONG.MP3 passes.
 */
package com.dalnevia.libfilemng.filters;

import java.util.Set;

/**
 * Passes music and other sounds.
 */
public class AudioFilesFilter extends FileExtFilter {
    static final Set<String> EXTENSIONS = setOf("mp3", "m4a", "aac", "ogg", "oga", "wav", "flac", "mid", "amr");

    @Override
    public Set<String> getExtensions() {
        return EXTENSIONS;
    }
}
