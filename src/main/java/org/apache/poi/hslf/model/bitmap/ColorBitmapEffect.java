package org.apache.poi.hslf.model.bitmap;

import org.apache.poi.hslf.model.color.PPColor;

/**
 * A picture effect that names colours, which a style reference may resolve.
 */
public abstract class ColorBitmapEffect extends BitmapEffect {
    public PPColor[] _colors;

    protected ColorBitmapEffect(PPColor... colors) {
        _colors = colors;
    }
}
