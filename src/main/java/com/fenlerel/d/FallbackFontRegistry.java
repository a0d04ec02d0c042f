package com.fenlerel.d;

import com.fenlerel.remote.SfntlyLibImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds a system font that has a glyph for a character the document's font lacks: the default
 * family first, then the others, in the asked style where the family has it.
 */
public final class FallbackFontRegistry {
    private static FallbackFontRegistry instance;
    private final Map<Long, String> found = new HashMap<Long, String>();

    public static synchronized FallbackFontRegistry getInstance() {
        if (instance == null)
            instance = new FallbackFontRegistry();
        return instance;
    }

    /** The file of a font with a glyph for codepoint; null when no system font has one. */
    public synchronized String findFontPath(int codepoint, int style) {
        long key = (long) codepoint << 2 | (style & 3);
        if (found.containsKey(key))
            return found.get(key);
        SystemFontRegistry system = SystemFontRegistry.getInstance();
        SfntlyLibImpl lib = new SfntlyLibImpl();
        String result = null;
        if (system.defaultEntry != null)
            result = find(lib, system.defaultEntry, codepoint, style);
        for (FontPathEntry entry : system.fonts.values()) {
            if (result != null)
                break;
            result = find(lib, entry, codepoint, style);
        }
        found.put(key, result);
        return result;
    }

    private static String find(SfntlyLibImpl lib, FontPathEntry entry, int codepoint, int style) {
        String path = entry.getPath(style) != null ? entry.getPath(style) : entry.getDefaultPath();
        return path != null && lib.glyphForCodepoint(codepoint, path) != 0 ? path : null;
    }
}
