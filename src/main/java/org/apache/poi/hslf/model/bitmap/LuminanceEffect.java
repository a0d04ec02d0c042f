package org.apache.poi.hslf.model.bitmap;

/**
 * Brightness and contrast. Made from DrawingML's thousandths of a percent; kept as a brightness on the
 * 0..255 scale (added to each channel) and a contrast factor around 1.
 */
public class LuminanceEffect extends BitmapEffect {
    public float _brightness;
    public float _contrast;

    public LuminanceEffect(int bright, int contrast) {
        _brightness = bright * 255f / 100000f;
        _contrast = 1 + contrast / 100000f;
    }

    @Override
    public int a(int argb, org.apache.poi.hslf.model.ColorResolver sheet) {
        float b = _brightness / 255f, c = _contrast;
        int out = argb & 0xFF000000;
        for (int shift = 16; shift >= 0; shift -= 8) {
            float v = (argb >> shift & 0xFF) / 255f;
            v = (v - 0.5f) * c + 0.5f + b;
            out |= Math.max(0, Math.min(255, Math.round(v * 255))) << shift;
        }
        return out;
    }
}
