/*
 * Wraps one fixed colour that ignores the sheet when resolved.
 */
package org.apache.poi.hslf.model.color;

import com.fenlerel.awt.Color;

import org.apache.poi.hslf.model.ColorResolver;

/**
 * A fixed colour of a binary presentation.
 */
public class PPTRGBColor extends PPColor {
    public Color _color;

    public PPTRGBColor(Color color) {
        _color = color;
    }

    public PPTRGBColor(int argb) {
        _color = new Color(argb);
    }

    @Override
    public Color a(ColorResolver sheet) {
        return _color;
    }

    @Override
    public String toString() {
        // Hex of the stored ARGB word with no leading zeros, so opaque colours print eight digits.
        return Integer.toHexString(_color._argb);
    }
}
