package com.dalnevia.office.OOXML.PowerPointDrawML.theme;

import org.apache.poi.hslf.model.color.PPTXColor;

/**
 * A DrawingML outline as read: whether it is drawn (-1 unknown, 0 no, 1 yes), its colour, width in
 * EMU, dash style (0 solid, 1..4 system dashes, 5 dot, 6 dash, 7 long dash, 8..10 dash-dots), cap
 * (0 round, 1 square, 2 flat), join (0 bevel, 1 miter, 2 round) and arrow ends.
 */
public class LineProperties {
    public int hasLine = -1;
    public PPTXColor color;
    public int lineWidthEmu = 9525;
    public int lineDashStyle = -1;
    public int cap = -1;
    public int join = -1;
    public String startArrowType;
    public String startArrowWidth;
    public String startArrowLength;
    public String endArrowType;
    public String endArrowWidth;
    public String endArrowLength;

    public LineProperties() {
    }

    public LineProperties(LineProperties other) {
        hasLine = other.hasLine;
        color = other.color;
        lineWidthEmu = other.lineWidthEmu;
        lineDashStyle = other.lineDashStyle;
        cap = other.cap;
        join = other.join;
        startArrowType = other.startArrowType;
        startArrowWidth = other.startArrowWidth;
        startArrowLength = other.startArrowLength;
        endArrowType = other.endArrowType;
        endArrowWidth = other.endArrowWidth;
        endArrowLength = other.endArrowLength;
    }
}
