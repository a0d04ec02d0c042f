package com.fenlerel.d;

/**
 * The files of one font family, one per style (0 regular, 1 bold, 2 italic, 3 bold italic, as
 * Typeface numbers them).
 */
public final class FontPathEntry {
    private final String[] paths = new String[4];

    void setPath(int style, String path) {
        if (paths[style & 3] == null)
            paths[style & 3] = path;
    }

    /** The file of the style; null when the family has none. */
    public String getPath(int style) {
        return paths[style & 3];
    }

    /** The regular file, else the first style the family has. */
    public String getDefaultPath() {
        for (String path : paths)
            if (path != null)
                return path;
        return null;
    }
}
