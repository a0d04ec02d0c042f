/*
 * Scales a colour's luminance by the value, keeping hue, saturation and alpha.
 */
package com.dalnevia.office.OOXML.PowerPointDrawML.transforms;

import com.fenlerel.awt.Color;

/** a:lumMod (luminance times the value) */
public class LumModColorTransform extends ColorTransform {
    public LumModColorTransform(String value) {
        super("lumMod", value);
    }

    @Override
    public Color apply(Color c) {
        float[] hsl = toHsl(c);
        // Luminance 0.6 with 75000 gives 0.45; fromHsl clamps anything above 1.
        hsl[2] *= fraction(_value);
        return fromHsl(hsl, c.getAlpha());
    }
}
