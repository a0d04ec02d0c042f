/*
 * A fixed base colour; the inherited transforms still apply on top of it.
 */
package org.apache.poi.hslf.model.color;

import com.fenlerel.awt.Color;

import org.apache.poi.hslf.model.ColorResolver;

/**
 * A fixed DrawingML colour.
 */
public class PPTXRGBColor extends PPTXColor {
    public Color _color;

    public PPTXRGBColor(Color color) {
        // null becomes Color.DEFAULT, so the base colour is never null.
        _color = color == null ? Color.DEFAULT : color;
    }

    public PPTXRGBColor(int argb) {
        _color = new Color(argb);
    }

    @Override
    protected Color b(ColorResolver sheet) {
        return _color;
    }
}
