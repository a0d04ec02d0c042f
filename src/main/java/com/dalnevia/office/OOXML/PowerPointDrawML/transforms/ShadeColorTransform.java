package com.dalnevia.office.OOXML.PowerPointDrawML.transforms;

import com.fenlerel.awt.Color;

/** a:shade (darker: the share of the colour kept, the rest is black) */
public class ShadeColorTransform extends ColorTransform {
    public ShadeColorTransform(String value) {
        super("shade", value);
    }

    @Override
    public Color apply(Color c) {
        float f = fraction(_value);
        return new Color(Math.round(c.getRed() * f), Math.round(c.getGreen() * f), Math.round(c.getBlue() * f), c.getAlpha());
    }
}
