package com.dalnevia.office.OOXML.PowerPointDrawML.transforms;

import com.fenlerel.awt.Color;

/** a:hueOff (hue plus the value in 60000ths of a degree) */
public class HueOffColorTransform extends ColorTransform {
    public HueOffColorTransform(String value) {
        super("hueOff", value);
    }

    @Override
    public Color apply(Color c) {
        float[] hsl = toHsl(c);
        hsl[0] += _value / 60000f;
        return fromHsl(hsl, c.getAlpha());
    }
}
