package org.apache.poi.hslf.model.bitmap;

/**
 * Opacity times a fixed fraction (made from DrawingML's thousandths of a percent: 50000 is 0.5).
 */
public class AlphaModFixEffect extends BitmapEffect {
    public float _alpha;

    public AlphaModFixEffect(int amount) {
        _alpha = amount / 100000f;
    }

    @Override
    public int a(int argb, org.apache.poi.hslf.model.ColorResolver sheet) {
        int a = Math.max(0, Math.min(255, Math.round((argb >>> 24) * _alpha)));
        return argb & 0xFFFFFF | a << 24;
    }
}
