/*
 * Scales a colour's hue by the value, keeping alpha.
 */
package com.dalnevia.office.OOXML.PowerPointDrawML.transforms;

import com.fenlerel.awt.Color;

/** a:hueMod (hue times the value) */
public class HueModColorTransform extends ColorTransform {
    public HueModColorTransform(String value) {
        super("hueMod", value);
    }

    @Override
    public Color apply(Color c) {
        float[] hsl = toHsl(c);
        // A hue of 200 degrees with 50000 becomes 100; fromHsl wraps results modulo 360.
        hsl[0] *= fraction(_value);
        return fromHsl(hsl, c.getAlpha());
    }
}
