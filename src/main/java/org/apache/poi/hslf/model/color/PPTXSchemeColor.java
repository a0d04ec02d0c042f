package org.apache.poi.hslf.model.color;

import com.fenlerel.awt.Color;

import org.apache.poi.hslf.model.ColorResolver;

/**
 * A theme colour by name (bg1, tx1, accent1...), resolved through the sheet's colour map and theme
 * when drawn.
 */
public class PPTXSchemeColor extends PPTXColor {
    public String _name;

    public PPTXSchemeColor(String name) {
        _name = name;
    }

    @Override
    protected Color b(ColorResolver sheet) {
        Color c = sheet == null ? null : sheet.getThemeColor(_name);
        if (c != null) return c;
        return _name != null && (_name.startsWith("bg") || _name.startsWith("lt")) ? Color.WHITE : Color.DEFAULT;
    }
}
