/*
 * Holds a theme's colour map, font maps and style lists, filled through setColor and the public
 * collections, and hands them out by name or index. An index outside a list gives null for fills,
 * a fresh default outline for lines and a fresh empty effect for effects.
 */
package com.dalnevia.office.OOXML.PowerPointDrawML.theme;

import com.fenlerel.awt.Color;
import com.dalnevia.office.OOXML.PowerPointDrawML.handlers.text.CharProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hslf.model.color.PPColor;
import org.apache.poi.hslf.model.color.PPTRGBColor;

/**
 * A DrawingML theme: named colours (dk1, lt1, accent1...), major and minor fonts, and the fill,
 * line, effect and background fill styles that style references pick by index.
 */
public class Theme {
    public String _name;
    public final Map<String, PPColor> _colors = new HashMap<String, PPColor>();
    public final List<FillProperties> _fills = new ArrayList<FillProperties>();
    public final List<LineProperties> _lines = new ArrayList<LineProperties>();
    /**
     * Effect styles, read by getEffectStyle.
     */
    public final List<EffectProperties> _styles = new ArrayList<EffectProperties>();
    public final List<FillProperties> _bgFills = new ArrayList<FillProperties>();
    public final Map<String, String> _majorScriptFonts = new HashMap<String, String>();
    public final Map<String, String> _minorScriptFonts = new HashMap<String, String>();
    public final Map<CharProperties.FontType, String> _majorFontType2TypeFace =
            new HashMap<CharProperties.FontType, String>();
    public final Map<CharProperties.FontType, String> _minorFontType2TypeFace =
            new HashMap<CharProperties.FontType, String>();

    public final void setColor(String name, PPColor color) {
        if (name != null && color != null) _colors.put(name, color);
    }

    public final void setColor(String name, Color color) {
        // A null colour is dropped here before any wrapper is built, and the other overload drops
        // a null name.
        if (color != null) setColor(name, new PPTRGBColor(color));
    }

    /** A theme colour by name, or null. */
    public final Color getColor(String name) {
        // An unknown name gives null rather than a default colour.
        PPColor c = _colors.get(name);
        return c == null ? null : c.a(null);
    }

    public final FillProperties getFillStyle(int index) {
        return index >= 0 && index < _fills.size() ? _fills.get(index) : null;
    }

    public final LineProperties getLineStyle(int index) {
        // Returns a copy, so a caller may change its width or colour without altering the theme's
        // list; a missing index gives hasLine -1 and width 9525.
        return index >= 0 && index < _lines.size() ? new LineProperties(_lines.get(index)) : new LineProperties();
    }

    public final EffectProperties getEffectStyle(int index) {
        // Unlike getLineStyle, this returns the stored object itself, so changes to it reach the
        // theme.
        return index >= 0 && index < _styles.size() ? _styles.get(index) : new EffectProperties();
    }
}
