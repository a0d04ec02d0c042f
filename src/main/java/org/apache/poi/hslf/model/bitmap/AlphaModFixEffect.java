package org.apache.poi.hslf.model.bitmap;

/**
 * Opacity times a fixed amount, in thousandths of a percent.
 */
public class AlphaModFixEffect extends BitmapEffect {
    public int _amount;

    public AlphaModFixEffect(int amount) {
        _amount = amount;
    }

    @Override
    public int a(int argb, org.apache.poi.hslf.model.l sheet) {
        int a = Math.max(0, Math.min(255, Math.round((argb >>> 24) * _amount / 100000f)));
        return argb & 0xFFFFFF | a << 24;
    }
}
