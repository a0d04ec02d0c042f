package com.dalnevia.office.fonts;

import com.fenlerel.remote.SfntlyLibImpl;

/**
 * The program's font library (ISfntlyLib): reading, measuring and subsetting font files for the
 * PDF export and the symbol tables. One instance serves the process.
 */
public final class FontManager extends SfntlyLibImpl {
    private static final FontManager INSTANCE = new FontManager();

    private FontManager() {
    }

    public static FontManager getInstance() {
        return INSTANCE;
    }
}
