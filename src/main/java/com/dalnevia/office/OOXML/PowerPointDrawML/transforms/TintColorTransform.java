package com.dalnevia.office.OOXML.PowerPointDrawML.transforms;

import com.fenlerel.awt.Color;

/** a:tint (lighter: the share of the colour kept, the rest is white) */
public class TintColorTransform extends ColorTransform {
    public TintColorTransform(String value) {
        super("tint", value);
    }

    @Override
    public Color apply(Color c) {
        float f = fraction(_value);
        return new Color(Math.round(255 - (255 - c.getRed()) * f), Math.round(255 - (255 - c.getGreen()) * f),
                Math.round(255 - (255 - c.getBlue()) * f), c.getAlpha());
    }
}
