package org.apache.poi.hslf.model.bitmap;

/**
 * Brightness and contrast, in thousandths of a percent.
 */
public class LuminanceEffect extends BitmapEffect {
    public int _bright;
    public int _contrast;

    public LuminanceEffect(int bright, int contrast) {
        _bright = bright;
        _contrast = contrast;
    }

    @Override
    public int a(int argb, org.apache.poi.hslf.model.l sheet) {
        float b = _bright / 100000f, c = 1 + _contrast / 100000f;
        int out = argb & 0xFF000000;
        for (int shift = 16; shift >= 0; shift -= 8) {
            float v = (argb >> shift & 0xFF) / 255f;
            v = (v - 0.5f) * c + 0.5f + b;
            out |= Math.max(0, Math.min(255, Math.round(v * 255))) << shift;
        }
        return out;
    }
}
