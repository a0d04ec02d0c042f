package com.dalnevia.office.OOXML.PowerPointDrawML.theme;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hslf.model.bitmap.BitmapEffect;
import org.apache.poi.hslf.model.color.PPTXColor;

/**
 * A DrawingML fill as read: its type (-1 none, 0 solid, 1 pattern, 2 tiled picture, 3 stretched
 * picture, 4 rectangular, 6 shape, 7 linear and 10 circular gradients), colours, gradient stops
 * (positions in percent), picture and tiling.
 */
public class FillProperties {
    public int fillType;
    public PPTXColor foreColor;
    public PPTXColor backColor;
    public List<PPTXColor> gradientColors = new ArrayList<PPTXColor>();
    public List<Integer> gradientPositions = new ArrayList<Integer>();
    public int gradientAngle;
    public Integer fillToTop;
    public Integer fillToLeft;
    public Integer fillToBottom;
    public Integer fillToRight;
    public String patternPreset;
    /** The 1-based index of the picture in the presentation, or -1. */
    public int pictureData = -1;
    public BitmapEffect[] bitmapEffects;
    public int tileWidth;
    public int tileHeight;
    public int tileX;
    public int tileY;
    public String tileFlip;
    public String tileAlign;
    public boolean rotateWithShape = true;
}
