/*
 * Line annotations store their two end points in /L and each end's style by name. Placing a line
 * also sets /Rect to the line's bounds widened by four border widths. Endings are converted to and
 * from PDF names through ENDING_NAMES, which must stay in the same order as the LineEnding
 * constants. applyProperties adds the two endings to the base properties.
 */
package com.fenlerel.pdf.annotation;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFPoint;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;

/**
 * A line between two points, each end drawn in a LineEnding style.
 */
public class LineAnnotation extends ShapeAnnotation {

    public enum LineEnding {
        None,
        Square,
        Circle,
        Diamond,
        OpenArrow,
        ClosedArrow,
        Butt,
        ROpenArrow,
        RClosedArrow,
        Slash
    }

    @Override
    protected PDAnnotation newPDAnnotation() {
        return new PDAnnotationLine();
    }

    private PDAnnotationLine line() {
        return (PDAnnotationLine) annotation;
    }

    /**
     * The line runs from p1 to p2; the rectangle holds it with room for the border.
     */
    @Override
    public void setBoundingBox(int rotation, PDFPoint p1, PDFPoint p2) throws PDFError {
        line().setLine(new float[]{p1.x, p1.y, p2.x, p2.y});
        // A margin of four border widths on each side leaves room for the ends. For example,
        // border 1 with points (10,10) and (50,30) gives a rectangle from (6,6) to (54,34).
        float w = getBorderWidth() * 4;
        super.setBoundingBox(rotation, new PDFPoint(Math.min(p1.x, p2.x) - w, Math.min(p1.y, p2.y) - w),
                new PDFPoint(Math.max(p1.x, p2.x) + w, Math.max(p1.y, p2.y) + w));
    }

    /**
     * Indexed by LineEnding ordinal, so this array and the enum must keep the same order.
     */
    private static final String[] ENDING_NAMES = {"None", "Square", "Circle", "Diamond", "OpenArrow", "ClosedArrow", "Butt",
            "ROpenArrow", "RClosedArrow", "Slash"};

    /** The ending of the line's start (true) or end. */
    public final LineEnding getLineEnding(boolean start) {
        String name = start ? line().getStartPointEndingStyle() : line().getEndPointEndingStyle();
        for (int i = 0; i < ENDING_NAMES.length; i++)
            if (ENDING_NAMES[i].equals(name))
                return LineEnding.values()[i];
        // An unknown or missing name reads as None.
        return LineEnding.None;
    }

    public final void setLineEnding(boolean start, LineEnding ending) {
        if (start)
            line().setStartPointEndingStyle(ENDING_NAMES[ending.ordinal()]);
        else
            line().setEndPointEndingStyle(ENDING_NAMES[ending.ordinal()]);
        changed();
    }

    @Override
    public void applyProperties(android.content.ContentValues properties) {
        super.applyProperties(properties);
        if (properties.containsKey("lineEnding1"))
            setLineEnding(true, LineEnding.valueOf(properties.getAsString("lineEnding1")));
        if (properties.containsKey("lineEnding2"))
            setLineEnding(false, LineEnding.valueOf(properties.getAsString("lineEnding2")));
    }
}
