package com.fenlerel.util;

/**
 * Colour arithmetic on ARGB ints.
 */
public final class ColorUtil {
    private ColorUtil() {
    }

    public static int toColor(int red, int green, int blue, int alpha) {
        return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }

    public static int red(int argb) {
        return argb >> 16 & 0xFF;
    }

    public static int green(int argb) {
        return argb >> 8 & 0xFF;
    }

    /** The colour of a hue (degrees), luminance and saturation (percent) as 0x00BBGGRR. */
    public static int hlsToRgb(int hue, int luminance, int saturation) {
        float h = ((hue % 360) + 360) % 360 / 360f, l = luminance / 100f, s = saturation / 100f;
        float q = l < 0.5f ? l * (1 + s) : l + s - l * s, p = 2 * l - q;
        int r = Math.round(channel(p, q, h + 1f / 3) * 255);
        int g = Math.round(channel(p, q, h) * 255);
        int b = Math.round(channel(p, q, h - 1f / 3) * 255);
        return b << 16 | g << 8 | r;
    }

    /** One RGB channel (0..1) of an HSL colour, from its two intermediate values and hue offset. */
    public static float channel(float p, float q, float t) {
        if (t < 0) t += 1;
        if (t > 1) t -= 1;
        if (t < 1f / 6) return p + (q - p) * 6 * t;
        if (t < 1f / 2) return q;
        if (t < 2f / 3) return p + (q - p) * (2f / 3 - t) * 6;
        return p;
    }

    /** The ARGB value of a colour, or def for none. */
    public static int toRgb(com.fenlerel.awt.Color color, int def) {
        return color == null ? def : color._argb;
    }
}
