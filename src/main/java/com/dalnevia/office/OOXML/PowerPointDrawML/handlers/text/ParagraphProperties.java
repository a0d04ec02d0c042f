package com.dalnevia.office.OOXML.PowerPointDrawML.handlers.text;

import org.apache.poi.hslf.model.color.PPColor;

/**
 * Paragraph properties as read; -1 and null mark what is not stated. Alignment 0 left, 1 centre,
 * 2 right, 3 justified; offsets and tab size in master units; bullet type 0 none, 1 auto-numbered,
 * 2 character; bullet size in percent (negative) or points; spacing in percent (positive) or
 * master units (negative).
 */
public class ParagraphProperties {
    public int alignment = -1;
    public int textDirection;
    public int textOffset = -1;
    public int bulletOffset = -1;
    public int defaultTabSize = -1;
    public PPColor bulletColor;
    public int bulletSize = -1;
    public int bulletType = -1;
    public int autoNumberScheme;
    public int autoNumberStartAt = -1;
    public char bulletChar;
    public String bulletFont;
    public Integer lineSpacing;
    public Integer spaceBefore;
    public Integer spaceAfter;
}
