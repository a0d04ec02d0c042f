/*
 * Sets a colour's opacity from the value, keeping its RGB.
 */
package com.dalnevia.office.OOXML.PowerPointDrawML.transforms;

import com.fenlerel.awt.Color;

/** a:alpha (opacity) */
public class AlphaColorTransform extends ColorTransform {
    public AlphaColorTransform(String value) {
        super("alpha", value);
    }

    @Override
    public Color apply(Color c) {
        // 50000 gives alpha round(127.5) = 128; over 100000 clamps to 255.
        return new Color(c._argb & 0xFFFFFF | Math.round(clamp(fraction(_value)) * 255) << 24);
    }
}
