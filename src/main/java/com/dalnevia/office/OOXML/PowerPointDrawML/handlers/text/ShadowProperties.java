package com.dalnevia.office.OOXML.PowerPointDrawML.handlers.text;

import org.apache.poi.hslf.model.color.PPTXColor;

/**
 * A DrawingML shadow as read: blur radius, distance and direction (EMU and 60000ths of a degree),
 * scale and skew, alignment and colour.
 */
public class ShadowProperties {
    public int _blurRad;
    public int _dist;
    public int _dir;
    public int _sx = 100000;
    public int _sy = 100000;
    public int _kx;
    public int _ky;
    public String _align;
    public PPTXColor _color;
}
