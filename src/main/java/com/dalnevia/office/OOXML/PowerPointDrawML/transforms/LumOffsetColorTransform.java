/*
 * Shifts a colour's luminance by the value, keeping hue, saturation and alpha.
 */
package com.dalnevia.office.OOXML.PowerPointDrawML.transforms;

import com.fenlerel.awt.Color;

/** a:lumOff (luminance plus the value) */
public class LumOffsetColorTransform extends ColorTransform {
    public LumOffsetColorTransform(String value) {
        super("lumOff", value);
    }

    @Override
    public Color apply(Color c) {
        float[] hsl = toHsl(c);
        // Luminance 0.4 plus 20000 gives 0.6; negative values darken, and fromHsl clamps the sum
        // to 0..1.
        hsl[2] += fraction(_value);
        return fromHsl(hsl, c.getAlpha());
    }
}
