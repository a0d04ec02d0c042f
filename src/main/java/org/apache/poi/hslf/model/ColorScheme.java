package org.apache.poi.hslf.model;

import com.fenlerel.awt.Color;

/**
 * The eight colours of a binary sheet's scheme, as RGB: background, text and lines, shadows,
 * title text, fills, accent, accent and hyperlink, accent and followed hyperlink.
 */
public class ColorScheme {
    private static final String[] NAMES = {"bg1", "tx1", "bg2", "tx2", "accent1", "accent2", "hlink", "folHlink"};
    private static final String[] THEME_NAMES = {"lt1", "dk1", "lt2", "dk2", "accent1", "accent2", "hlink", "folHlink"};
    public int[] colors = new int[8];

    public final Color a(int index) {
        if (index < 0 || index >= colors.length) return null;
        return new Color(colors[index], false);
    }

    /** The name of scheme colour index in a colour map (bg1, tx1...). */
    public static String c(int index) {
        return index >= 0 && index < NAMES.length ? NAMES[index] : null;
    }

    /** The scheme index of a colour map or theme name, or -1. */
    public static int a(String name) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name) || THEME_NAMES[i].equals(name)) return i;
        }
        return "accent3".equals(name) ? 5 : -1;
    }

    /** The theme name of scheme colour index (lt1, dk1...). */
    public static String b(int index) {
        return index >= 0 && index < THEME_NAMES.length ? THEME_NAMES[index] : null;
    }
}
