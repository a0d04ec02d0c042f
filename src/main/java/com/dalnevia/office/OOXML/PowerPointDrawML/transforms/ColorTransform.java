package com.dalnevia.office.OOXML.PowerPointDrawML.transforms;

import com.fenlerel.awt.Color;
import com.fenlerel.util.ColorUtil;

/**
 * One DrawingML colour transform (a:tint, a:lumMod...) with its value in thousandths of a percent
 * (100000 is 100%) or, for hues, sixty-thousandths of a degree.
 */
public abstract class ColorTransform {
    public final int _value;
    private final String tag;

    protected ColorTransform(String tag, String value) {
        this.tag = tag;
        _value = Integer.parseInt(value.trim());
    }

    /** The element name without prefix, as DrawingML writes it. */
    public final String getTag() {
        return tag;
    }

    public abstract Color apply(Color c);

    /** Writes the transform as DrawingML's element (the writer's current namespace is DrawingML's). */
    public final void write(com.dalnevia.office.OOXML.writers.XmlWriter writer) throws java.io.IOException {
        writer.emptyElement(tag.getBytes(), "val".getBytes(), String.valueOf(_value).getBytes());
    }

    protected static float fraction(int value) {
        return value / 100000f;
    }

    /** Hue 0..360, saturation and luminance 0..1. */
    protected static float[] toHsl(Color c) {
        float r = c.getRed() / 255f, g = c.getGreen() / 255f, b = c.getBlue() / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        float l = (max + min) / 2, h = 0, s = 0;
        if (max != min) {
            float d = max - min;
            s = l > 0.5f ? d / (2 - max - min) : d / (max + min);
            if (max == r) h = (g - b) / d + (g < b ? 6 : 0);
            else if (max == g) h = (b - r) / d + 2;
            else h = (r - g) / d + 4;
            h *= 60;
        }
        return new float[] {h, s, l};
    }

    protected static Color fromHsl(float[] hsl, int alpha) {
        float h = ((hsl[0] % 360) + 360) % 360 / 360f;
        float s = clamp(hsl[1]), l = clamp(hsl[2]);
        float r, g, b;
        if (s == 0) {
            r = g = b = l;
        } else {
            float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
            float p = 2 * l - q;
            r = ColorUtil.channel(p, q, h + 1f / 3);
            g = ColorUtil.channel(p, q, h);
            b = ColorUtil.channel(p, q, h - 1f / 3);
        }
        return new Color(Math.round(r * 255), Math.round(g * 255), Math.round(b * 255), alpha);
    }

    protected static float clamp(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    /** An opacity 0..1 as an alpha byte 0..255. */
    public static int toAlpha(double alpha) {
        return (int) Math.round(Math.max(0, Math.min(1, alpha)) * 255);
    }
}
