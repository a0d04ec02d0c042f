package org.apache.poi.hslf.model;

import com.fenlerel.awt.Color;

/**
 * What a colour is resolved against: the eight scheme colours of a binary file and the named theme
 * colours of a DrawingML file.
 */
public interface ColorResolver {
    /** Scheme colour 0..7 (background, text, shadow, title, fill, accent, hyperlink, followed). */
    Color getSchemeColor(int schemeIndex);

    /** Theme colour by its DrawingML name (bg1, tx1, accent1, phClr...), or null. */
    Color getThemeColor(String schemeName);
}
