/*
 * Shifts a colour's saturation by the value, keeping hue, luminance and alpha.
 */
package com.dalnevia.office.OOXML.PowerPointDrawML.transforms;

import com.fenlerel.awt.Color;

/** a:satOff (saturation plus the value) */
public class SatOffsetColorTransform extends ColorTransform {
    public SatOffsetColorTransform(String value) {
        super("satOff", value);
    }

    @Override
    public Color apply(Color c) {
        float[] hsl = toHsl(c);
        // Saturation 0.3 plus 40000 gives 0.7; fromHsl clamps the sum, so -100000 always yields
        // grey.
        hsl[1] += fraction(_value);
        return fromHsl(hsl, c.getAlpha());
    }
}
