/*
 * Recolours a pixel by its luminance, blending from the first colour at black to the second at
 * white, while keeping the pixel's alpha.
 */
package org.apache.poi.hslf.model.bitmap;

import com.fenlerel.awt.Color;

import org.apache.poi.hslf.model.color.PPColor;

/**
 * Duotone: each pixel's luminance picks a colour between the first (dark) and second (light).
 */
public class DuotoneEffect extends ColorBitmapEffect {
    public DuotoneEffect(PPColor dark, PPColor light) {
        super(dark, light);
    }

    @Override
    public int a(int argb, org.apache.poi.hslf.model.ColorResolver sheet) {
        Color c1 = _colors[0].a(sheet), c2 = _colors[1].a(sheet);
        // Weighted luminance from 0 to 1; a grey of 128 gives about 0.5, so each channel lands
        // midway between the two colours.
        float t = ((argb >> 16 & 0xFF) * 0.3f + (argb >> 8 & 0xFF) * 0.59f + (argb & 0xFF) * 0.11f) / 255f;
        int r = Math.round(c1.getRed() + (c2.getRed() - c1.getRed()) * t);
        int g = Math.round(c1.getGreen() + (c2.getGreen() - c1.getGreen()) * t);
        int b = Math.round(c1.getBlue() + (c2.getBlue() - c1.getBlue()) * t);
        return argb & 0xFF000000 | r << 16 | g << 8 | b;
    }
}
