package com.dalnevia.office.OOXML.PowerPointDrawML.theme;

import com.dalnevia.office.util.optionalProperties.OptionalBool;

import org.apache.poi.hslf.model.color.PPTXColor;

/**
 * The look a part of a table style gives its cells: fill, borders (0 left, 1 right, 2 top,
 * 3 bottom, 4 inside horizontal, 5 inside vertical, 6 and 7 the diagonals) and text.
 */
public class TablePartStyle {
    public FillProperties fill;
    public final LineProperties[] borders = new LineProperties[8];
    public OptionalBool bold = OptionalBool.UNSET;
    public OptionalBool italic = OptionalBool.UNSET;
    public PPTXColor fontColor;

    /** Takes what this part leaves unset from another part. */
    public final void addMissing(TablePartStyle other, boolean withBorders) {
        if (other == null) return;
        if (fill == null) fill = other.fill;
        if (bold == OptionalBool.UNSET) bold = other.bold;
        if (italic == OptionalBool.UNSET) italic = other.italic;
        if (fontColor == null) fontColor = other.fontColor;
        if (withBorders) {
            for (int i = 0; i < borders.length; i++) {
                if (borders[i] == null) borders[i] = other.borders[i];
            }
        }
    }
}
