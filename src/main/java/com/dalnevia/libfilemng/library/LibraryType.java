package com.dalnevia.libfilemng.library;

import android.net.Uri;

import com.dalnevia.libfilemng.filters.AudioFilesFilter;
import com.dalnevia.libfilemng.filters.DocumentsFilter;
import com.dalnevia.libfilemng.filters.FileExtFilter;
import com.dalnevia.libfilemng.filters.ImageFilesFilter;
import com.dalnevia.libfilemng.filters.VideoFilesFilter;
import com.dalnevia.libfilemng.fragment.analyze.Category;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The kinds of files the library gathers ("lib://pictures" and so on): each by its extensions.
 * plausibleExtensions are those a server's search by kind may also answer with.
 */
public enum LibraryType {
    pictures(new ImageFilesFilter(), "tif", "tiff"),
    music(new AudioFilesFilter(), "wma", "opus"),
    videos(new VideoFilesFilter(), "wmv", "mpg"),
    documents(new DocumentsFilter(), "xml");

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

    LibraryType(FileExtFilter filter, String... plausible) {
        uri = Uri.parse("lib://" + name());
        this.filter = filter;
        plausibleExtensions = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(plausible)));
    }

    /** The analyzer's category of the kind (its name and icon): the categories begin with the kinds, in their order. */
    public Category getCategory() {
        return Category.values()[ordinal()];
    }

    /** The kind a library location is of (its authority); null for none. */
    public static LibraryType getByUri(Uri uri) {
        for (LibraryType type : values())
            if (type.name().equals(uri.getAuthority()))
                return type;
        return null;
    }
}
