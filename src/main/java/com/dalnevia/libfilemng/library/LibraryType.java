package com.dalnevia.libfilemng.library;

import android.net.Uri;

import com.dalnevia.libfilemng.filters.CustomFilesFilter;
import com.dalnevia.libfilemng.filters.FileExtFilter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The kinds of files the library gathers ("lib://pictures" and so on): each by its extensions.
 * plausibleExtensions are those a server's search by kind may also answer with.
 */
public enum LibraryType {
    pictures(new String[]{"jpg", "jpeg", "png", "gif", "bmp", "webp", "heic"}, "tif", "tiff"),
    music(new String[]{"mp3", "m4a", "aac", "ogg", "oga", "wav", "flac", "mid", "amr"}, "wma", "opus"),
    videos(new String[]{"mp4", "3gp", "mkv", "webm", "avi", "mov", "m4v"}, "wmv", "mpg"),
    documents(new String[]{"doc", "docx", "docm", "dot", "dotx", "odt", "rtf", "txt", "xls", "xlsx", "xlsm", "xlt", "xltx",
            "ods", "csv", "ppt", "pptx", "pptm", "pps", "ppsx", "pot", "potx", "odp", "pdf"}, "log", "xml");

    /** The extensions of all kinds. */
    public static final Set<String> ALL_ALLOWED_EXTS;

    static {
        Set<String> all = new HashSet<>();
        for (LibraryType type : values())
            all.addAll(type.filter.getExtensions());
        ALL_ALLOWED_EXTS = Collections.unmodifiableSet(all);
    }

    public final Uri uri;
    public final FileExtFilter filter;
    public final Set<String> plausibleExtensions;

    LibraryType(String[] extensions, String... plausible) {
        uri = Uri.parse("lib://" + name());
        filter = new CustomFilesFilter(new HashSet<>(Arrays.asList(extensions)));
        plausibleExtensions = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(plausible)));
    }

    /** The kind a library location is of (its authority); null for none. */
    public static LibraryType getByUri(Uri uri) {
        for (LibraryType type : values())
            if (type.name().equals(uri.getAuthority()))
                return type;
        return null;
    }
}
