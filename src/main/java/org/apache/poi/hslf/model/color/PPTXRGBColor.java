package org.apache.poi.hslf.model.color;

import com.fenlerel.awt.Color;

import org.apache.poi.hslf.model.l;

/**
 * A fixed DrawingML colour.
 */
public class PPTXRGBColor extends PPTXColor {
    public Color _color;

    public PPTXRGBColor(Color color) {
        _color = color == null ? Color.DEFAULT : color;
    }

    public PPTXRGBColor(int argb) {
        _color = new Color(argb);
    }

    @Override
    protected Color b(l sheet) {
        return _color;
    }
}
