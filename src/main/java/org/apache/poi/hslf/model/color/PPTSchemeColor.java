/*
 * Resolves a scheme index through the sheet or a built-in table, with an alpha of its own.
 */
package org.apache.poi.hslf.model.color;

import com.fenlerel.awt.Color;

import org.apache.poi.hslf.model.ColorResolver;

/**
 * One of the eight scheme colours of a binary presentation, with an alpha of its own.
 */
public class PPTSchemeColor extends PPColor {
    private static final int[] FALLBACK = {0xFFFFFF, 0x000000, 0x808080, 0x000000, 0xBBE0E3, 0x333399,
            0x009999, 0x99CC00};
    public int _index;
    public int _alpha = 255;

    public PPTSchemeColor(int index) {
        _index = index;
    }

    public PPTSchemeColor(int index, int alpha) {
        _index = index;
        _alpha = alpha;
    }

    @Override
    public Color a(ColorResolver sheet) {
        Color c = sheet == null ? null : sheet.getSchemeColor(_index);
        // The index is clamped to 0..7 for the table: index 9 takes entry 7, and -1 takes entry 0.
        int rgb = c != null ? c._argb : FALLBACK[Math.max(0, Math.min(7, _index))];
        // The low byte of _alpha replaces the resolved colour's alpha.
        return new Color((_alpha & 0xFF) << 24 | rgb & 0xFFFFFF);
    }
}
