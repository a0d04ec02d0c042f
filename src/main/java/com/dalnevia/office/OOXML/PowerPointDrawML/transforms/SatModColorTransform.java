/*
 * Scales a colour's saturation by the value, keeping hue, luminance and alpha.
 */
package com.dalnevia.office.OOXML.PowerPointDrawML.transforms;

import com.fenlerel.awt.Color;

/** a:satMod (saturation times the value) */
public class SatModColorTransform extends ColorTransform {
    public SatModColorTransform(String value) {
        super("satMod", value);
    }

    @Override
    public Color apply(Color c) {
        float[] hsl = toHsl(c);
        // Saturation 0.8 with 50000 gives 0.4, and a value of zero turns the colour grey.
        hsl[1] *= fraction(_value);
        return fromHsl(hsl, c.getAlpha());
    }
}
